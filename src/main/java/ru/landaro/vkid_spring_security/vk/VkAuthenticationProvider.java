package ru.landaro.vkid_spring_security.vk;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

/**
 * Провайдер аутентификации VK ID: пользователь уже подтверждён сайтом VK ID, токен отмечается как аутентифицированный.
 */
public class VkAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) {
        // Nothing is checked here. Any token of the supported class is accepted unchanged.
        authentication.setAuthenticated(true);
        return authentication;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Subclasses of the token are supported as well.
        return VkOAuth2AuthenticationToken.class.isAssignableFrom(authentication);
    }
}
