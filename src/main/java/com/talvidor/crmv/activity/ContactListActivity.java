/*
 * Shows the contact list screen, built on an EaseUI contact-list fragment declared in the layout.
 * onCreate injects views and applies DemoActivity's translucent status bar. It then uses the title
 * bar inside the fragment to set a localized title and a back action. Next it asks
 * AddressBookStore for contacts and hands them to the fragment without the logged-in user's own
 * entry. Tapping a contact opens ChatActivity for that user, and getResources resets the
 * configuration to defaults on every call.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.easeui.ContactListFragment;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.store.AddressBookStore;

import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * contact list
 * 联系人主页面
 */
@ContentView(R.layout.activity_contactlist)
public class ContactListActivity extends FragmentActivity {

    private ContactListFragment contactListFragment;

    @ViewInject(R.id.main_container)
    RelativeLayout mainLayout;

    private EaseTitleBar titleBar;

    private String TAG = "ContactListActivity";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Injection must come before the padding step, because mainLayout is only filled in by the
        // injector.
        x.view().inject(this);

        DemoActivity.initSystemBar(this);
        // Uses the same version check that initSystemBar uses to make the status bar translucent,
        // so the content is pushed below a bar it would otherwise draw under.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainLayout.setPadding(0, DeviceHelper.INSTANCE.getPixel(this.getApplicationContext(), 19),
                    0, 0);
        }

        //new title
        contactListFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(
                R.id.contacts_fragment);
        // The fragment's view must already exist at this point, because the title bar is looked up
        // inside it rather than in the activity layout.
        titleBar = (EaseTitleBar) contactListFragment.getView().findViewById(R.id.title_bar);
        titleBar.setTitle(LanguagesHelper.INSTANCE.getUiMessageContacts());
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getActionBar().hide();

        //remove me
        new AddressBookStore().getContacts(new AddressBookStore.OnContactCallback() {
            @Override
            public void callback(Map<String, EaseUser> map) {
                // Map keys are compared with the account's getQxUid, and a matching entry is
                // dropped so the user is not listed as their own contact.
                String uid = LoginHelper.INSTANCE.getAccountModel().getQxUid();
                if(map.containsKey(uid)){
                    map.remove(uid);
                }
                contactListFragment.setContactsMap(map);
            }
        });


        contactListFragment.setContactListItemClickListener(new EaseContactListFragment.EaseContactListItemClickListener() {
            @Override
            public void onListItemClicked(EaseUser user) {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                // The chat target is the contact's username, and chatType is passed as 1.
                intent.putExtra("chatType", 1);
                intent.putExtra("userId", user.getUsername());
                startActivity(intent);
            }
        });
    }

    @Override
    public Resources getResources() {
        // Each call builds a fresh default Configuration and applies it to the Resources before
        // returning them, so settings such as locale or font scale are replaced by defaults.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

}
