/*
 * Spring Boot web application that signs users in through VK ID and greets them. One VkSettings
 * bean, bound from properties, feeds both filters. A servlet filter mapped to /login/vk starts
 * sign-in. The security chain sends every unauthenticated request to /login/vk and runs the ending
 * filter early in the chain, so a completed sign-in can reach the greeting at /.
 */
package ru.landaro.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.landaro.vkid_spring_security.vk.VkBeginAuthFilter;
import ru.landaro.vkid_spring_security.vk.VkEndAuthFilter;
import ru.landaro.vkid_spring_security.vk.VkSettings;
import ru.landaro.vkid_spring_security.vk.VkUser;

/**
 * Пример приложения, в котором пользователь входит через VK ID.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Настройки VK ID из свойств vk.*.
     */
    @Bean
    @ConfigurationProperties("vk")
    public VkSettings vkSettings() {
        // Relaxed binding fills the fields from keys such as vk.client-id and vk.redirect-uri; a
        // key left out keeps the field's initial value.
        return new VkSettings();
    }

    /**
     * Первый шаг входа только на адресе /login/vk: фильтр всегда перенаправляет на VK ID.
     */
    @Bean
    public FilterRegistrationBean<VkBeginAuthFilter> vkBeginAuthFilter(VkSettings vkSettings) {
        FilterRegistrationBean<VkBeginAuthFilter> registration = new FilterRegistrationBean<>(new VkBeginAuthFilter(vkSettings));
        // Only this exact path matches; with no pattern at all, the registration would map the
        // filter to every request.
        registration.addUrlPatterns("/login/vk");
        return registration;
    }

    /**
     * Второй шаг входа в цепочке безопасности; анонимные запросы уходят на /login/vk.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, VkSettings vkSettings) throws Exception {
        // /login/vk and /error must stay open, or the entry point's redirect to /login/vk would
        // itself need sign-in and loop. The ending filter sits before the authorization check at
        // the end of the chain, so it sees the VK ID callback while the user is still anonymous.
        http.authorizeRequests().antMatchers("/login/vk", "/error").permitAll().anyRequest().authenticated()
                .and().exceptionHandling().authenticationEntryPoint(new LoginUrlAuthenticationEntryPoint("/login/vk"))
                .and().addFilterBefore(new VkEndAuthFilter(vkSettings), UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }

    /**
     * Приветствие вошедшего пользователя.
     */
    @GetMapping("/")
    public String greet(@AuthenticationPrincipal VkUser user) {
        // Fields that were never set print as the word null through string concatenation.
        return "Привет, " + user.getFirstName() + " " + user.getLastName() + "! VK ID " + user.getUserId()
                + ", день рождения " + user.getBirthday() + ", почта " + user.getEmail() + "\n";
    }
}
