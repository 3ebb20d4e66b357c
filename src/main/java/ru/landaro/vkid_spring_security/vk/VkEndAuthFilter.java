package ru.landaro.vkid_spring_security.vk;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Второй шаг авторизации в VK ID. Получаем код авторизации, параметры device_id и state.
 * Обмениваем код с параметрами на токен доступа, по токену получаем данные о пользователе.
 */
public class VkEndAuthFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger LOG = LoggerFactory.getLogger(VkEndAuthFilter.class);

    /**
     * URL по умолчанию, на который перенаправляет запрос сайт VK ID после авторизации.
     */
    private static final String DEFAULT_PROCESSING_URL = "/login/oauth2/code/vk";

    /**
     * Название ключа параметра состояния VK ID.
     */
    public static final String STATE_ATTRIBUTE_KEY = "ru.landaro.vkid.state";

    /**
     * Название ключа кода верификации PKCE в сессии.
     */
    public static final String CODE_VERIFIER_ATTRIBUTE_KEY = "ru.landaro.vkid.code_verifier";

    /**
     * Настройки VK ID.
     */
    private VkSettings vkSettings;

    /**
     * Объект для обращения к ресурсам.
     */
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * Аутентификационный менеджер.
     */
    private AuthenticationManager authenticationManager;

    /**
     * Конструктор с настройками.
     * @param vkSettings настройки
     */
    public VkEndAuthFilter(VkSettings vkSettings) {
        this(DEFAULT_PROCESSING_URL, vkSettings);
    }

    /**
     * Конструктор с настройками и адресом по умолчанию.
     * @param defaultFilterProcessesUrl адрес возврата с сайта VK ID
     * @param vkSettings настройки
     */
    public VkEndAuthFilter(String defaultFilterProcessesUrl, VkSettings vkSettings) {
        this(
                defaultFilterProcessesUrl,
                new ProviderManager(new VkAuthenticationProvider()),
                vkSettings
        );
    }

    /**
     * Конструктор с менеджером, адресом по умолчанию и настройками.
     * @param authenticationManager аутентификационный менеджер
     * @param vkSettings настройки VK ID
     */
    public VkEndAuthFilter(AuthenticationManager authenticationManager, VkSettings vkSettings) {
        this(DEFAULT_PROCESSING_URL, authenticationManager, vkSettings);
    }

    /**
     * Конструктор.
     * @param defaultFilterProcessesUrl адрес возврата с сайта VK ID
     * @param authenticationManager аутентификационный менеджер
     * @param vkSettings настройки VK ID
     */
    public VkEndAuthFilter(String defaultFilterProcessesUrl,
                           AuthenticationManager authenticationManager,
                           VkSettings vkSettings) {
        super(defaultFilterProcessesUrl, authenticationManager);
        this.authenticationManager = authenticationManager;
        this.vkSettings = vkSettings;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request,
                                                HttpServletResponse response) throws AuthenticationException, IOException {

        Map<String, String[]> parameterMap = request.getParameterMap();

        // Null if the callback arrives without passing through the begin filter.
        String stateFromSession = (String) request.getSession().getAttribute(STATE_ATTRIBUTE_KEY);

        // A missing state, in the session or in the callback, counts as wrong; only the first
        // value is compared.
        if (stateFromSession == null || !stateFromSession.equals(request.getParameter("state"))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong state!");
            // The error response is already sent; null tells the parent filter the request is handled.
            return null;
        }

        // When the user denies access, VK ID returns error parameters instead of a code.
        if (request.getParameter("code") == null) {
            throw new AuthenticationServiceException("VK ID: " + request.getParameter("error"));
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("grant_type", "authorization_code");
        body.add("code", parameterMap.get("code")[0]);
        // The verifier comes from this user's session, so it matches the challenge sent in the redirect.
        body.add("code_verifier", (String) request.getSession().getAttribute(CODE_VERIFIER_ATTRIBUTE_KEY));
        body.add("client_id", vkSettings.getClientId());
        // VK ID returns device_id with the code; it is required here, and a missing parameter
        // throws NullPointerException.
        body.add("device_id", parameterMap.get("device_id")[0]);
        body.add("redirect_uri", vkSettings.getRedirectUri());
        // Sends the session state, which by this point equals the request state.
        body.add("state", stateFromSession);

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(body, headers);
        ResponseEntity<Map> responseEntity = restTemplate.postForEntity(
                vkSettings.getVkIdUrl() + "/oauth2/auth",
                requestEntity,
                Map.class
        );

        // The raw Map is cast unchecked; a response without access_token passes null on to the
        // user_info call.
        Map<String, String> responseBodyMap = responseEntity.getBody();

        MultiValueMap<String, String> userDataRequestBody = new LinkedMultiValueMap<>();
        userDataRequestBody.add("client_id", vkSettings.getClientId());
        userDataRequestBody.add("access_token", responseBodyMap.get("access_token"));

        // Reuses the form-urlencoded headers from the token request.
        HttpEntity<MultiValueMap<String, String>> userDataRequestEntity = new HttpEntity<>(userDataRequestBody, headers);
        ResponseEntity<Map> userDataResponseEntity = restTemplate.postForEntity(
                vkSettings.getVkIdUrl() + "/oauth2/user_info",
                userDataRequestEntity,
                Map.class
        );
        // Expects the user data nested under "user"; if it is absent, userData is null and the
        // next line fails.
        Map<String, Object> userData = (Map<String, Object>)userDataResponseEntity.getBody().get("user");

        VkUser vkUser = new VkUser();
        // user_id and sex are required, and a missing value throws NullPointerException; the other
        // fields may be null.
        vkUser.setUserId(Long.valueOf(userData.get("user_id").toString()));
        vkUser.setSex(Integer.valueOf(userData.get("sex").toString()));
        vkUser.setFirstName(userData.get("first_name") == null ? null : userData.get("first_name").toString());
        vkUser.setLastName(userData.get("last_name") == null ? null : userData.get("last_name").toString());
        vkUser.setAvatar(userData.get("avatar") == null ? null : userData.get("avatar").toString());
        vkUser.setEmail(userData.get("email") == null ? null : userData.get("email").toString());
        vkUser.setPhone(userData.get("phone") == null ? null : userData.get("phone").toString());
        vkUser.setBirthday(
                userData.get("birthday") == null ?
                        null :
                        LocalDate.parse(userData.get("birthday").toString(), DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        );

        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority("ROLE_USER"));

        VkOAuth2AuthenticationToken authRequest = new VkOAuth2AuthenticationToken(authorities, vkUser);

        // Uses the stored manager, which by default holds only a VkAuthenticationProvider.
        return this.authenticationManager.authenticate(authRequest);
    }
}
