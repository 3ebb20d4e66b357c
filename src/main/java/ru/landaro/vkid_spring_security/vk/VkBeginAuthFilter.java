package ru.landaro.vkid_spring_security.vk;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.keygen.BytesKeyGenerator;
import org.springframework.security.crypto.keygen.StringKeyGenerator;

/**
 * Класс фильтра первого шага авторизации OAuth - авторизация пользователя на сайте VK.
 */
public class VkBeginAuthFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(VkBeginAuthFilter.class);

    /**
     * Длина случайного ключа параметра state.
     */
    private static final int STATE_KEY_LENGTH = 36;

    /**
     * Объект генератоа случайных байтов.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Настройки VK ID.
     */
    private VkSettings vkSettings;

    public VkBeginAuthFilter(VkSettings vkSettings) {
        this.vkSettings = vkSettings;
    }

    /**
     * Генерация случайной строки state, помещение её в сессию,
     * генерация кода верификации, кода-вызова и перенаправление пользователя на сайт VK ID.
     *
     * @param request запрос
     * @param response ответ
     * @param chain цепочка
     * @throws IOException исключение ввода-вывода
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        // Logs all request parameters at debug level.
        LOG.debug("REQUEST URI: " + httpServletRequest.getRequestURI());
        LOG.debug("PARAMETERS MAP: " + request.getParameterMap().toString());

        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        /**
         * Генератор случайной строки ключа - state.
         */
        StringKeyGenerator keyGen = ( () -> {
            BytesKeyGenerator bytesKeyGen = new BytesKeyGenerator() {
                @Override
                public int getKeyLength() {
                    return STATE_KEY_LENGTH;
                }

                @Override
                public byte[] generateKey() {
                    byte[] bytes = new byte[STATE_KEY_LENGTH];
                    random.nextBytes(bytes);
                    return bytes;
                }
            };

            // 36 random bytes hex-encode to a 72-character state string; the key generator objects
            // are rebuilt on every request.
            return new String(Hex.encode(bytesKeyGen.generateKey()));
        } );

        // A fresh state per request overwrites any earlier one in the session, so only the latest
        // redirect can complete.
        String state = keyGen.generateKey();

        // Creates the session if absent; the end filter reads state from this same session.
        HttpSession httpSession = httpServletRequest.getSession();

        // значение state помешаем в сессию
        httpSession.setAttribute(VkEndAuthFilter.STATE_ATTRIBUTE_KEY, state);
        // код верификации тоже храним в сессии: у каждого пользователя свой
        String codeVerifier = vkSettings.generateCodeVerifier();
        httpSession.setAttribute(VkEndAuthFilter.CODE_VERIFIER_ATTRIBUTE_KEY, codeVerifier);

        // перенаправляем запрос - пользователь авторизуется на сайте VK ID и подаёт свои данные
        String authUrl = vkSettings.getVkIdUrl() + "/authorize?response_type=code"
                + "&client_id=" + vkSettings.getClientId()
                + "&scope=email"
                + "&redirect_uri=" + vkSettings.getRedirectUri()
                + "&code_challenge_method=S256" // используем SHA256
                + "&code_challenge=" + vkSettings.generateCodeChallenge(codeVerifier)
                + "&state=" + state;
        // The chain is never continued, so every request reaching this filter ends in a redirect.
        httpServletResponse.sendRedirect(authUrl);
    }

    public VkSettings getVkSettings() {
        return vkSettings;
    }

    public void setVkSettings(VkSettings vkSettings) {
        this.vkSettings = vkSettings;
    }
}
