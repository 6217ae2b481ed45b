/*
 * Shows a chat group fetched from the Hyphenate server and lets the user destroy it, remove
 * members or add members. Each server call runs on a new worker thread, and UI updates are posted
 * back with runOnUiThread. The members, owner and qxuid fields are shared between the loader, the
 * click handlers and the adapter. Owner-only actions check owner against qxuid, so they depend on
 * a completed fetch. The grid's last cell opens GroupPickContactsActivity with request code 0, and
 * onActivityResult then adds or invites the picked users and fetches the group again.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseExpandGridView;
import com.hyphenate.exceptions.HyphenateException;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.BaseActivity;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * 群聊详情
 * */
public class GroupDetailsActivity extends BaseActivity {
	private TextView groupNameEditText,introductionEditText;
	private Button button;
	private EaseExpandGridView expandGridView;
	private GridAdapter gridAdapter;
	/**
	 * Member ids shown by the grid. Each successful server fetch replaces this list and appends
	 * the owner, so after a fetch the owner is the last member entry.
	 */
	private List<String> members=new ArrayList<String>();
	private String groupId;
	private TextView head;
	/**
	 * Owner id from the last successful fetch. It stays null until then, so the destroy button
	 * does nothing and the owner checks fail.
	 */
	private String owner;
	/**
	 * Id of the logged-in account, compared with owner to decide who may destroy the group, see
	 * delete badges and add users directly rather than invite them.
	 */
	private String qxuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_detail_group);
		groupNameEditText=(TextView) findViewById(R.id.edit_group_name);
		introductionEditText=(TextView) findViewById(R.id.edit_group_introduction);
		button=(Button) findViewById(R.id.btn_creat_group);
		button.setText(LanguagesHelper.INSTANCE.getUiMessageDestroyGroup());
		expandGridView=(EaseExpandGridView) findViewById(R.id.owner_and_administrators_grid_view);
		gridAdapter=new GridAdapter(this, R.layout.gird_owner, members);
		expandGridView.setAdapter(gridAdapter);
		// The header shows the raw group id until the fetched group name replaces it.
		groupId=getIntent().getStringExtra("groupId");
		head = (TextView) findViewById(R.id.detail_head);
		head.setText(groupId);
		initListener();
		initData();
		final TextView groupTextView = ((TextView) findViewById(R.id.group_name_text_view));
		final TextView describeTextView = ((TextView) findViewById(R.id.group_describe_text_view));
		groupTextView.setText(LanguagesHelper.INSTANCE.getUiMessageGroupName());
		describeTextView.setText(LanguagesHelper.INSTANCE.getUiMessageGroupDescription());
	}
	/**
	 * Reads the account id first, because the click handlers and the adapter compare against it.
	 * On success the name, description, header and grid are filled on the UI thread; on failure
	 * only a message is shown and the grid keeps its earlier list.
	 */
	private void initData() {
		qxuid = LoginHelper.INSTANCE.getAccountModel().getQxUid();
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("加载成员中……");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					EMGroup group=EMClient.getInstance().groupManager().getGroupFromServer(groupId, true);
					// members now points at the list taken from the fetched group, and the owner
					// is appended to it so the owner gets a cell of its own.
					members=group.getMembers();
					final String description=group.getDescription();
					final String groupName=group.getGroupName();
					owner = group.getOwner();
					members.add(owner);
					progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						public void run() {
							groupNameEditText.setText(groupName);
							introductionEditText.setText(description);
							head.setText(groupName);
							gridAdapter.setData(members);
						}
					});
				} catch (HyphenateException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					runOnUiThread(new Runnable() {
						public void run() {
							Global.showMessage("加载群信息失败。");
						}
					});
				}
			}
		}).start();
	}
	private void initListener(){
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click before the first fetch has set owner returns silently.
				if (ValueUtil.isEmpty(owner)) {
					return;
				}
				// Only the owner may destroy the group; anyone else gets a message and no server
				// call is made.
				if (!ValueUtil.isEmpty(owner) && !owner.equals(qxuid)) {
					Global.showMessage("您不是群主，无法解散群。");
					return;
				}
				progressDialog=new ProgressDialog(GroupDetailsActivity.this);
				progressDialog.setMessage("正在解散群聊……");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							// On success the screen closes with RESULT_OK so the caller learns the
							// group is gone. On failure the dialog closes and the screen stays
							// open.
							EMClient.getInstance().groupManager().destroyGroup(groupId);
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									setResult(RESULT_OK);
									finish();
								}
							});
						} catch (final HyphenateException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Global.showMessage("解散群聊失败。");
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
			// One extra cell for the add button at the end. For example, 3 members give a count of
			// 4, and position 3 is the add cell. A null list still yields the single add cell.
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
			// The last position is always the add button: it has no name, shows the add icon and
			// hides the delete badge.
			if(position==getCount()-1){
				vh.textView.setText("");
				vh.imageView.setImageResource(R.drawable.em_smiley_add_btn_nor);
				convertView.setVisibility(View.VISIBLE);
				vh.badgeDeleteView.setVisibility(View.INVISIBLE);
				vh.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Request code 0 matches the check in onActivityResult. The current member
						// list is passed as existMembers.
						startActivityForResult((new Intent(GroupDetailsActivity.this, GroupPickContactsActivity.class).
								putStringArrayListExtra("existMembers", (ArrayList<String>)members)),
								0);
					}
				});
			}else{
				final String username = data.get(position);
				// Clears an add-cell listener left on a recycled view, so tapping a member avatar
				// does not open the picker.
				vh.imageView.setOnClickListener(null);
				EaseUserUtils.setUserNick(username,vh.textView);
				// Delete badges become visible only when the current account owns the group.
				if (!ValueUtil.isEmpty(owner) && owner.equals(qxuid)) {
					vh.badgeDeleteView.setVisibility(View.VISIBLE);
				}
				vh.badgeDeleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						progressDialog=new ProgressDialog(GroupDetailsActivity.this);
						progressDialog.setMessage("删除成员中……");
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// The blocking removal runs on the worker thread. username was
									// taken from data when this row was bound.
									EMClient.getInstance().groupManager().removeUserFromGroup(groupId, username);
									progressDialog.dismiss();
									runOnUiThread(new Runnable() {
										public void run() {
											// position was captured when this row was bound. The row leaves the local
											// list only after the server removal succeeds.
											members.remove(position);
											notifyDataSetChanged();
										}
									});
								} catch (HyphenateException e) {
									e.printStackTrace();
									progressDialog.dismiss();
									runOnUiThread(new Runnable() {
										public void run() {
											Global.showMessage("删除成员失败。");
										}
									});
								}
							}
						}).start();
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
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the contact picker launched from the add cell.
		if(resultCode==RESULT_OK && requestCode==0){//新增群成员
			final String[] newmembers=data.getStringArrayExtra("newmembers");
			if(newmembers==null){
				return;
			}
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage("正在处理……");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The owner adds picked users directly, while a non-owner sends
						// invitations instead. If owner is still empty, neither call is made, but
						// the group is still fetched again.
						if (!ValueUtil.isEmpty(owner) && owner.equals(qxuid)) {
							EMClient.getInstance().groupManager().addUsersToGroup(groupId, newmembers);
						}else if (!ValueUtil.isEmpty(owner)) {
							EMClient.getInstance().groupManager().inviteUser(groupId, newmembers, null);
						}
						// Fetches the group again instead of appending locally, so the grid shows
						// the server's membership, with the owner appended as in initData.
						EMGroup group=EMClient.getInstance().groupManager().getGroupFromServer(groupId, true);
						members=group.getMembers();
						owner = group.getOwner();
						members.add(owner);
						progressDialog.dismiss();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								gridAdapter.setData(members);
							}
						});
					} catch (HyphenateException e) {
						e.printStackTrace();
						progressDialog.dismiss();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Global.showMessage("添加成员失败。");
							}
						});
					}
				}
			}).start();
		}
	}
}
