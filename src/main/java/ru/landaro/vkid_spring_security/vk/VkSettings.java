package ru.landaro.vkid_spring_security.vk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Настройки VK ID: идентификатор приложения, адрес возврата, адрес VK ID; создание кодов PKCE.
 */
public class VkSettings {

    /**
     * Объект генератора случайных байтов.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Кодировщик base64url без дополнения.
     */
    private static final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();

    /**
     * Идентификатор приложения VK ID.
     */
    private String clientId;

    /**
     * Адрес, на который VK ID возвращает пользователя.
     */
    private String redirectUri;

    /**
     * Адрес сайта VK ID.
     */
    private String vkIdUrl = "https://id.vk.ru";

    /**
     * Создание нового кода верификации.
     * @return код верификации
     */
    public String generateCodeVerifier() {
        // 32 bytes give 43 base64url characters without padding. That is the shortest verifier
        // PKCE allows (43 to 128).
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return encoder.encodeToString(bytes);
    }

    /**
     * Код-вызов S256: base64url от SHA-256 кода верификации.
     * @param codeVerifier код верификации
     * @return код-вызов
     */
    public String generateCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The verifier is base64url, so US-ASCII encodes it fully. The 32-byte digest becomes
            // 43 characters; the test checks this against a known pair.
            return encoder.encodeToString(digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * The test builds addresses as this value plus "/authorize", so it is used without a trailing
     * slash.
     */
    public String getVkIdUrl() {
        return vkIdUrl;
    }

    public void setVkIdUrl(String vkIdUrl) {
        this.vkIdUrl = vkIdUrl;
    }
}
