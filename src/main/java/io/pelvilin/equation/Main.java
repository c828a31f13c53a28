/*
 * Builds the manager from two arguments, syncs storage once, then runs one command per line of
 * standard input until input ends.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Usage: Main database-file service-URL; then commands on standard input. */
public class Main {

    public static void main(String[] args) throws Exception {
        EquationManager equationManager = new EquationManager(args[0], args[1]);
        StorageManager storageManager = equationManager.getStorageManager();
        // A failure in this first sync ends the program, while failures in later commands are only
        // printed.
        storageManager.syncStorage();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // An empty line splits into one empty word and falls to the usage text; a missing or
            // non-numeric argument throws and is caught below as an error.
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "sync" -> storageManager.syncStorage();
                    case "mute" -> storageManager.setMuteUntil(new RecipientKey(Long.parseLong(words[1])), Long.parseLong(words[2]));
                    case "account" -> storageManager.updateStorageAccount(equationManager.getAccount());
                    default -> System.out.println("Commands: sync, mute <recipient id> <until ms>, account");
                }
                System.out.println("done: " + line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
