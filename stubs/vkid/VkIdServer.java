/*
 * Заглушка сервиса входа VK ID для запусков и тестов на этой машине, не его копия.
 * Запуск: java stubs/vkid/VkIdServer.java PORT USER_FILE
 */
package vkid;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Заглушка сервиса VK ID на адресе 127.0.0.1.
 */
public class VkIdServer {

    /**
     * Поля пользователя в ответе user_info.
     */
    private static final String[] USER_FIELDS =
            {"user_id", "first_name", "last_name", "sex", "birthday", "email", "phone", "avatar"};

    /**
     * Объект генератора случайных байтов.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Выданные коды и их коды-вызовы.
     */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    /**
     * Выданные токены доступа.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * Пользователь из файла свойств.
     */
    private final Properties user = new Properties();

    /**
     * Запуск заглушки.
     * @param port порт, 0 - любой свободный
     * @param userFile файл свойств пользователя в UTF-8
     * @return запущенный сервер
     * @throws IOException ошибка чтения файла или открытия порта
     */
    public static HttpServer start(int port, Path userFile) throws IOException {
        VkIdServer vkId = new VkIdServer();
        try (Reader reader = Files.newBufferedReader(userFile, StandardCharsets.UTF_8)) {
            vkId.user.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authorize", vkId::authorize);
        server.createContext("/oauth2/auth", vkId::auth);
        server.createContext("/oauth2/user_info", vkId::userInfo);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("VK ID stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Пользователь вошёл и согласился: код запоминается с кодом-вызовом, браузер возвращается на redirect_uri.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // Unlike VK ID, which shows the user a login and consent page and rejects an unknown
        // client_id or redirect_uri, this stub issues a code at once and ignores client_id and
        // scope.
        String code = randomHex();
        challenges.put(code, query.get("code_challenge"));
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri")
                + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8)
                + "&device_id=" + randomHex());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Обмен кода и кода верификации на токен доступа; код используется один раз.
     */
    private void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Only code and code_verifier are checked here, while VK ID also requires client_id,
        // device_id and redirect_uri in this exchange.
        String challenge = challenges.remove(form.getOrDefault("code", ""));
        if (challenge == null || !challenge.equals(s256(form.getOrDefault("code_verifier", "")))) {
            json(exchange, 400, "{\"error\": \"invalid_grant\"}");
            return;
        }
        String token = randomHex();
        // Tokens here never expire, though VK ID access tokens have a limited lifetime.
        tokens.add(token);
        json(exchange, 200, "{\"access_token\": \"" + token + "\"}");
    }

    /**
     * Данные пользователя по токену доступа.
     */
    private void userInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!tokens.contains(form.getOrDefault("access_token", ""))) {
            json(exchange, 401, "{\"error\": \"invalid_token\"}");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (String field : USER_FIELDS) {
            // Any valid token gets this one file user with every listed field present, whereas VK
            // ID returns the token owner's data limited to the granted scopes.
            String value = user.getProperty(field);
            if (value != null) {
                body.append(body.length() == 0 ? "" : ", ").append('"').append(field).append("\": \"")
                        .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        json(exchange, 200, "{\"user\": {" + body + "}}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
