/*
 * Collects a group name, a description and a member list entirely on the device, then creates the
 * group on the Hyphenate server in one call. Members come from GroupPickContactsActivity (request
 * code 0) and are appended to members. The grid adapter holds that same list, so picks and
 * removals show up in both. Creation runs on a worker thread after checks for an empty name and an
 * empty member list. On success the screen finishes with RESULT_OK.
 */
package com.talvidor.crmv.easeui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseExpandGridView;
import com.hyphenate.exceptions.HyphenateException;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.BaseActivity;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * 新增群聊
 * */

public class NewGroupActivity extends BaseActivity {
	private EditText groupNameEditText,introductionEditText;
	private Button button;
	private EaseExpandGridView expandGridView;
	private GridAdapter gridAdapter;
	/**
	 * Picked member ids, kept only locally until the group is created. The adapter holds this same
	 * list instance.
	 */
	private ArrayList<String> members=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_new_group);
		groupNameEditText=(EditText) findViewById(R.id.edit_group_name);
		introductionEditText=(EditText) findViewById(R.id.edit_group_introduction);
		button=(Button) findViewById(R.id.btn_creat_group);
		button.setText(LanguagesHelper.INSTANCE.getUiMessageCreateGroup());
		expandGridView=(EaseExpandGridView) findViewById(R.id.owner_and_administrators_grid_view);
		gridAdapter=new GridAdapter(this, R.layout.gird_owner, members);
		expandGridView.setAdapter(gridAdapter);
		initListener();
		final TextView titleTextView = ((TextView) findViewById(R.id.title_text_view));
		final TextView groupTextView = ((TextView) findViewById(R.id.group_name_text_view));
		final TextView describeTextView = ((TextView) findViewById(R.id.group_describe_text_view));
		titleTextView.setText(LanguagesHelper.INSTANCE.getUiMessageAddGroupChat());
		groupTextView.setText(LanguagesHelper.INSTANCE.getUiMessageGroupName());
		describeTextView.setText(LanguagesHelper.INSTANCE.getUiMessageGroupDescription());
	}
	private void initListener(){
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The name is checked before trimming, so a whitespace-only name passes this check
				// as long as ValueUtil.isEmpty does not reject it.
				if(ValueUtil.isEmpty( groupNameEditText.getText().toString())){
					Global.showMessage("群组名称不能为空");
					return;
				}
				// A group cannot be created without at least one picked member.
				if(members.size()==0){
					Global.showMessage("群成员不能为空");
					return;
				}
				progressDialog=new ProgressDialog(NewGroupActivity.this);
				progressDialog.setMessage("正在创建群聊……");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				// The members are copied to an array on the UI thread before the worker starts, so
				// later list edits do not change this request.
				final String [] member=members.toArray(new String[members.size()]);
				new Thread(new Runnable() {
					public void run() {
						final String groupName=groupNameEditText.getText().toString().trim();
						String desc=introductionEditText.getText().toString();
						try {
							// The group allows up to 200 users, invitees join without confirming,
							// and the private style lets members invite others.
							EMGroupManager.EMGroupOptions createOptions=new EMGroupManager.EMGroupOptions();
							createOptions.maxUsers=200;
							createOptions.inviteNeedConfirm=false;
							// The invitation reason is the current user's id followed by the group
							// name.
							String reason=EMClient.getInstance().getCurrentUser()+"邀请加入群"+groupName;
							createOptions.style= EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;
							EMClient.getInstance().groupManager().createGroup(groupName, desc, member, reason, createOptions);
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									// RESULT_OK tells the caller a group was created. On failure
									// the screen stays open with the inputs intact.
									setResult(RESULT_OK);
									finish();
								}
							});
						} catch (HyphenateException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Global.showMessage("创建群聊失败");
								}
							});
						}
					}
				}).start();
			}
		});
	}
	public void back(View view){
		finish();
	}
	private class GridAdapter extends BaseAdapter{
		private int res;
		private List<String> data;
		private Context context;
		public GridAdapter(Context context, int textResourceId, List<String> data) {	
			this.context=context;
			this.data=data;
			this.res=textResourceId;
		}

		@Override
		public int getCount() {
			// One extra cell for the add button. An empty list yields count 1, so only the add
			// cell is shown.
			return data!=null?data.size()+1:1;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position+1;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh=null;
			if(convertView==null){
				vh=new ViewHolder();
				convertView=LayoutInflater.from(context).inflate(res, null);
				vh.imageView=(ImageView) convertView.findViewById(R.id.iv_avatar);
				vh.textView=(TextView) convertView.findViewById(R.id.tv_name);
				vh.badgeDeleteView=(ImageView) convertView.findViewById(R.id.badge_delete);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder) convertView.getTag();
			}
			// Here the click target is the avatar's LinearLayout container, not the ImageView as
			// in the details screen.
			LinearLayout imageLayout=(LinearLayout) convertView.findViewById(R.id.button_avatar);//找到传入视图的LinearLayout用于添加头像点击事件
			if(position==getCount()-1){
				vh.textView.setText("");
				vh.imageView.setImageResource(R.drawable.em_smiley_add_btn_nor);
				convertView.setVisibility(View.VISIBLE);
				vh.badgeDeleteView.setVisibility(View.INVISIBLE);
				imageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult((new Intent(NewGroupActivity.this, GroupPickContactsActivity.class).putStringArrayListExtra("existMembers", members)),0);
					}
				});
			}else{
				String username = data.get(position);
				// Clears an add-cell listener left on a recycled view.
				imageLayout.setOnClickListener(null);
				EaseUserUtils.setUserNick(username,vh.textView);
				vh.badgeDeleteView.setVisibility(View.VISIBLE);
				vh.badgeDeleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal is local only and uses the position captured when the row was
						// bound. Because the list is shared, the next create request sends the
						// shortened list.
						members.remove(position);
						notifyDataSetChanged();
					}
				});
				EaseUserUtils.setUserAvatar(context, username, vh.imageView);
			}
			return convertView;
		}
		
		public void setData(List<String> data){
			this.data=data;
			this.notifyDataSetChanged();
		}
	}
	private static class ViewHolder{
		ImageView imageView;
		TextView textView;
		ImageView badgeDeleteView;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK && requestCode==0){//接收选择的联系人
			String[] newmembers=data.getStringArrayExtra("newmembers");
			if(newmembers==null){
				return;
			}
			// Picked ids are appended as they are given; entries already in the list are not
			// filtered out here.
			for (int i = 0; i < newmembers.length; i++) {
				members.add(newmembers[i]);
			}
			// data already refers to members, so this call mainly triggers notifyDataSetChanged to
			// redraw the grid.
			gridAdapter.setData(members);
		}
	}
	
}
