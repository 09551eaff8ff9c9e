/*
 * Stand-in for the user-account (sign-in) service that the account screens in app/account talk
 * to: sign up, sign in, sign out, change profile, change password, password reset and delete
 * account. No network: accounts live in this process's memory, keyed by email address (ignoring
 * case), and a password reset only records the address it would have mailed. Each call returns
 * null on success or the message the screen shows.
 */
package org.renvaren.app.lib.common.account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AccountService {
    public static final int MIN_PASSWORD_LENGTH = 6;

    public static final class Account {
        public String name;
        public String email;
        String password;

        Account(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    private static final AccountService INSTANCE = new AccountService();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    private Account current;

    public static AccountService get() {
        return INSTANCE;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized String signUp(String name, String email, String password) {
        if (accounts.containsKey(key(email))) {
            return "An account with this email address already exists.";
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return "The password must have at least " + MIN_PASSWORD_LENGTH + " characters.";
        }
        Account account = new Account(name, email.trim(), password);
        accounts.put(key(email), account);
        current = account;
        return null;
    }

    public synchronized String signIn(String email, String password) {
        Account account = accounts.get(key(email));
        if (account == null || !account.password.equals(password)) {
            return "The email address or password is not correct.";
        }
        current = account;
        return null;
    }

    public synchronized void signOut() {
        current = null;
    }

    /** The signed-in account, or null. */
    public synchronized Account getCurrentUser() {
        return current;
    }

    public synchronized String getCurrentEmail() {
        return current != null ? current.email : "";
    }

    public synchronized String getCurrentName() {
        return current != null ? current.name : "";
    }

    /**
     * A null name keeps the name; a new email address needs the password and must be free.
     */
    public synchronized String changeProfile(String name, String email, String password) {
        if (current == null) {
            return "You are not signed in.";
        }
        boolean newEmail = email != null && !key(email).equals(key(current.email));
        if (newEmail) {
            if (!current.password.equals(password)) {
                return "The password is not correct.";
            }
            if (accounts.containsKey(key(email))) {
                return "An account with this email address already exists.";
            }
            accounts.remove(key(current.email));
            current.email = email.trim();
            accounts.put(key(email), current);
        }
        if (name != null) {
            current.name = name;
        }
        return null;
    }

    public synchronized String changePassword(String currentPassword, String newPassword) {
        if (current == null) {
            return "You are not signed in.";
        }
        if (!current.password.equals(currentPassword)) {
            return "The current password is not correct.";
        }
        current.password = newPassword;
        return null;
    }

    /** Records the address a reset link would go to; an unknown address is not revealed. */
    public synchronized String sendPasswordReset(String email) {
        if (accounts.containsKey(key(email))) {
            resetRequests.add(email.trim());
        }
        return null;
    }

    public synchronized String deleteAccount(String password) {
        if (current == null) {
            return "You are not signed in.";
        }
        if (!current.password.equals(password)) {
            return "The password is not correct.";
        }
        accounts.remove(key(current.email));
        current = null;
        return null;
    }
}
