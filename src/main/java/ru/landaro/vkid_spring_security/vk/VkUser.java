/*
 * Mutable bean that holds one VK ID profile. Each field starts null and stays null until its
 * setter is called. In the tests this object is the principal of the signed-in authentication
 * token.
 */
package ru.landaro.vkid_spring_security.vk;

import java.time.LocalDate;

/**
 * Пользователь VK ID.
 */
public class VkUser {

    /**
     * Идентификатор пользователя.
     */
    private Long userId;

    /**
     * Пол.
     */
    private Integer sex;

    /**
     * Имя.
     */
    private String firstName;

    /**
     * Фамилия.
     */
    private String lastName;

    /**
     * Адрес аватара.
     */
    private String avatar;

    /**
     * Электронная почта.
     */
    private String email;

    /**
     * Телефон.
     */
    private String phone;

    /**
     * Дата рождения.
     */
    private LocalDate birthday;

    /**
     * A boxed Long rather than long, so a profile whose user id was never set returns null here
     * instead of 0.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Returned as a bare Integer code with no mapping to names in this class; if unset it gives
     * null.
     */
    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * A LocalDate, so whatever fills the bean must parse the text from VK ID before calling
     * setBirthday.
     */
    public LocalDate getBirthday() {
        return birthday;
    }

    public void setBirthday(LocalDate birthday) {
        this.birthday = birthday;
    }
}
