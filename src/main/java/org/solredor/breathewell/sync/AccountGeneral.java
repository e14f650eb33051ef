/*
 * Creates and removes the one local account under which the sync framework runs this app's sync
 * adapter. getAccount builds the same name and type pair on every call, so createSyncAccount and
 * removeSyncAccount always address the same account. createSyncAccount only enables syncing,
 * schedules the periodic sync and starts a first sync when addAccountExplicitly reports that the
 * account was newly added; calling it again once the account exists changes nothing.
 */
package org.solredor.breathewell.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import org.solredor.breathewell.lib.contract.BreatheSessionContract;

public final class AccountGeneral {
    private static final String ACCOUNT_NAME = "Breathe Well";
    private static final String ACCOUNT_TYPE = "org.solredor.breathewell";

    public static Account getAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    public static void createSyncAccount(Context context) {
        Account account = getAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Returns false when the account is already registered, which makes repeated calls at
        // startup harmless.
        boolean newAccount = accountManager.addAccountExplicitly(account, null, null);
        if (newAccount) {
            ContentResolver.setIsSyncable(account, BreatheSessionContract.CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, BreatheSessionContract.CONTENT_AUTHORITY, true);
            // Every four hours, in seconds
            ContentResolver.addPeriodicSync(
                    account,
                    BreatheSessionContract.CONTENT_AUTHORITY,
                    new Bundle(),
                    14400L);
        }
        // On first creation only, requests an immediate expedited sync with SYNC_ALL, so existing
        // server data is pulled as well as local data pushed.
        if (newAccount) {
            SyncAdapter.performSync(SyncAdapter.SYNC_ALL);
        }
    }

    public static void removeSyncAccount(Context context) {
        Account account = getAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.removeAccount(account, null, null);
    }
}
