/*
 * Extends the EaseUI contact list with a header row that opens the group chat screen when tapped.
 */
package com.talvidor.crmv.easeui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.talvidor.crmv.R;
import com.talvidor.crmv.easeui.widget.ContactItemView;
import com.talvidor.crmv.helper.LanguagesHelper;

public class ContactListFragment extends EaseContactListFragment{

	@Override
	protected void initView() {
		// The parent's setup runs first so that listView exists before the header is added to it.
		super.initView();

		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.em_contacts_header, null);
		HeaderItemClickListener clickListener = new HeaderItemClickListener();
		ContactItemView contactItemView = (ContactItemView)headerView.findViewById(R.id.group_item);
		contactItemView.setName(LanguagesHelper.INSTANCE.getUiMessageGroupChat());
		contactItemView.setOnClickListener(clickListener);
		// The header becomes the first row of the list, above every contact.
		listView.addHeaderView(headerView);
	}

	protected class HeaderItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only the group item reacts; clicks from any other id are ignored.
			if(id == R.id.group_item){
				//进入群聊
				startActivity(new Intent(getActivity(), GroupsActivity.class));
			}
		}
	}
}
