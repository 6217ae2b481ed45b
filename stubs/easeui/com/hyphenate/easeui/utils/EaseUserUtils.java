// Stand-in for EaseUI (com.hyphenate.easeui), the chat UI kit, which no registry here serves.
// Shows a user's nick and avatar. The app registers the users it knows with setUserInfo; a user
// not registered shows its user name and a plain placeholder avatar.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EaseUserUtils {
    private static final Map<String, EaseUser> users = new ConcurrentHashMap<String, EaseUser>();

    /** Registers (or replaces) the user shown for the user name. */
    public static void setUserInfo(String username, EaseUser user) {
        users.put(username, user);
    }

    /** The registered user, or null. */
    public static EaseUser getUserInfo(String username) {
        return username == null ? null : users.get(username);
    }

    public static void setUserNick(String username, TextView textView) {
        EaseUser user = getUserInfo(username);
        if (user != null && user.getNick() != null && !user.getNick().isEmpty()) {
            textView.setText(user.getNick());
        } else {
            textView.setText(username);
        }
    }

    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        EaseUser user = getUserInfo(username);
        ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
        if (user != null && user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            Glide.with(context).load(user.getAvatar()).placeholder(placeholder).into(imageView);
        } else {
            imageView.setImageDrawable(placeholder);
        }
    }
}
