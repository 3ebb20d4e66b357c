/*
 * Wraps a VK user as the principal of a Spring Security authentication token that carries the
 * given authorities and no credentials.
 */
package ru.landaro.vkid_spring_security.vk;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Токен аутентификации, полученный средствами API VK ID.
 */
public class VkOAuth2AuthenticationToken extends AbstractAuthenticationToken {

    private VkUser vkUser;

    public VkOAuth2AuthenticationToken(Collection<? extends GrantedAuthority> authorities,
                                       VkUser vkUser) {
        // The parent constructor leaves the token unauthenticated, and only setAuthenticated(true)
        // changes that.
        super(authorities);
        this.vkUser = vkUser;
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public VkUser getPrincipal() {
        return vkUser;
    }
}
