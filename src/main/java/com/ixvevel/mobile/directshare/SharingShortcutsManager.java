/*
 * Replaces the app's dynamic shortcuts with one share shortcut per stored account. Each shortcut
 * opens WebViewActivity with the default action. Its short label is the user's name, or the
 * username when the name is null. Its icon is the decoded Base64 avatar, or the launcher icon when
 * there is none.
 */
package com.ixvevel.mobile.directshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.ixvevel.mobile.R;
import com.ixvevel.mobile.WebViewActivity;
import com.ixvevel.mobile.accounts.OdooAccountManager;
import com.ixvevel.mobile.accounts.OdooUser;
import com.ixvevel.mobile.core.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Publishes one direct-share target per account, so that files can be shared to the app from the
 * system's share sheet (the share-target of res/xml/shortcuts.xml).
 */
public class SharingShortcutsManager {
    /**
     * Must match the category declared for the share target, or the system does not offer these
     * shortcuts in the share sheet.
     */
    public static final String CATEGORY_SHARE_TARGET = "com.ixvevel.mobile.category.SHARE_TARGET";

    public void updateDirectShare(Context context) {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (OdooUser user : new OdooAccountManager(context).getUserAccounts()) {
            // An avatar that is empty, "false", "null" or cannot be decoded falls back to the
            // launcher icon below.
            Bitmap avatar = BitmapUtils.hasBitmap(user.avatar) ? BitmapUtils.getBitmapImage(user.avatar) : null;
            // The account name serves as both the shortcut id and the long label.
            shortcuts.add(new ShortcutInfoCompat.Builder(context, user.getAccountName())
                    .setShortLabel(user.name == null ? user.username : user.name)
                    .setLongLabel(user.getAccountName())
                    .setIcon(avatar != null ? IconCompat.createWithBitmap(avatar)
                            : IconCompat.createWithResource(context, R.mipmap.ic_launcher_odoo))
                    .setIntent(new Intent(context, WebViewActivity.class).setAction(Intent.ACTION_DEFAULT))
                    .setCategories(Collections.singleton(CATEGORY_SHARE_TARGET))
                    .setLongLived(true)
                    .build());
        }
        // Removing first drops the shortcuts of accounts that no longer exist; adding alone would
        // leave them in place.
        ShortcutManagerCompat.removeAllDynamicShortcuts(context);
        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
    }
}
