// Stand-in for EaseUI (com.hyphenate.easeui), the chat UI kit, which no registry here serves.
// The contact list screen, built in code: a title bar (id "title_bar") over a ListView that shows
// the contacts it is given (avatar and nick, sorted by name) and reports the one tapped to its
// listener. Subclasses extend initView (e.g. to add a header to listView).
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseTitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EaseContactListFragment extends Fragment {

    public interface EaseContactListItemClickListener {
        void onListItemClicked(EaseUser user);
    }

    protected ListView listView;
    private final List<EaseUser> contacts = new ArrayList<EaseUser>();
    private final ContactAdapter adapter = new ContactAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EaseContactListItemClickListener itemClickListener;

    /**
     * The screen is built in code here with only a title bar and a list; the library's contact
     * list screen also has a search box and a side bar of letters, which this stub leaves out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        EaseTitleBar titleBar = new EaseTitleBar(context);
        // The host finds the bar by R.id.title_bar; a library's ids are merged into the app's R,
        // so the id is looked up by name.
        int titleBarId = context.getResources().getIdentifier("title_bar", "id", context.getPackageName());
        if (titleBarId != 0) {
            titleBar.setId(titleBarId);
        }
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /** Binds the contacts to the list and taps on them to the listener. */
    protected void initView() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows (added by subclasses) carry no user.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof EaseUser && itemClickListener != null) {
                    itemClickListener.onListItemClicked((EaseUser) item);
                }
            }
        });
    }

    /** Shows these contacts (may be called from any thread). */
    public void setContactsMap(Map<String, EaseUser> contactsMap) {
        final List<EaseUser> users = new ArrayList<EaseUser>(contactsMap.values());
        Collections.sort(users, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser a, EaseUser b) {
                return shownName(a).compareToIgnoreCase(shownName(b));
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                contacts.clear();
                contacts.addAll(users);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setContactListItemClickListener(EaseContactListItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private static String shownName(EaseUser user) {
        String nick = user.getNick();
        return nick != null && !nick.isEmpty() ? nick : user.getUsername();
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int pad = (int) (10 * density);
                row.setPadding(pad, pad, pad, pad);
                ImageView avatar = new ImageView(context);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(avatar, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
                TextView name = new TextView(context);
                name.setTextColor(Color.BLACK);
                name.setTextSize(16);
                name.setPadding(pad, 0, 0, 0);
                row.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            EaseUser user = contacts.get(position);
            ImageView avatar = (ImageView) row.getChildAt(0);
            ((TextView) row.getChildAt(1)).setText(shownName(user));
            ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
            if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
                Glide.with(context).load(user.getAvatar()).placeholder(placeholder).into(avatar);
            } else {
                avatar.setImageDrawable(placeholder);
            }
            return row;
        }
    }
}
