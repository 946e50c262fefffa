/*
 * Stand-in for the host platform's account registry: the accounts of this environment come from
 * the system property kd.accounts, "tenant:account" pairs split by commas, read at each call.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String pair : System.getProperty("kd.accounts", "").split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2) {
                accounts.add(new Account(parts[0].trim(), parts[1].trim()));
            }
        }
        return accounts;
    }
}
