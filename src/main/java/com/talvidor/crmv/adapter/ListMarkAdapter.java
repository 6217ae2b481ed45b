/*
 * Shows a list of tasks, each given as a JSON string, with one row per string. getView parses the
 * string and fills in the title, the start time and the owner's name, then picks a circle drawable
 * for the row. The summary flag from setIsSummary decides what that circle means: it follows the
 * related type when the flag is set and the task state when it is not.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.util.ValueUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListMarkAdapter extends BaseAdapter {
	private List<String> data;
	private LayoutInflater inflater;
	/**
	 * Read each time a row is drawn, so a change only affects rows rendered after it.
	 */
	private boolean isSummary = false;

	public ListMarkAdapter(Context context, List<String> data) {
		super();
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so no view state
		// carries from one row to the next.
		View view = inflater.inflate(R.layout.layout_listmark, null);

		String string = data.get(position);

		TextView remark = (TextView) view.findViewById(R.id.remark);
		TextView typeTxt = (TextView) view.findViewById(R.id.time);
		View background = view.findViewById(R.id.background);
		TextView rightTitle = (TextView) view.findViewById(R.id.rightTitle);
		JSONObject item = JSONHelper.INSTANCE.toJSONObject(string);
		String subject = JSONHelper.INSTANCE.parseString(item, "subject");
		String taskState = JSONHelper.INSTANCE.parseString(item, "taskState");
		String relatedType = JSONHelper.INSTANCE.parseString(item, "relatedType");
		String taskDesc = JSONHelper.INSTANCE.parseString(item, "taskDesc");
		String planStartDate = JSONHelper.INSTANCE.parseString(item, "planStartDate");
        String name = JSONHelper.INSTANCE.parseString(item, "owner.name");
		// The task description is the fallback, so a row with no subject shows taskDesc, which may
		// be empty as well.
		if (ValueUtil.isEmpty(subject)) {
			remark.setText(taskDesc);
		} else {
			remark.setText(subject);
		}

        rightTitle.setText(name);

		// Only hour and minute are shown. If the value cannot be parsed with Global.UTCFORMAT, the
		// stack trace is printed and the time text keeps its layout default.
		if (!ValueUtil.isEmpty(planStartDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
			try {
				Date parse = Global.UTCFORMAT.parse(planStartDate);
				typeTxt.setText(sdf.format(parse));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// In summary mode, an empty relatedType or "1" gives the customer circle and any other
		// number gives the sale chance circle. A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (isSummary) {
			if (ValueUtil.isEmpty(relatedType)) {
				background.setBackgroundResource(R.drawable.circle_customer);
			} else {
				if (Integer.parseInt(relatedType) == 1) {
					background.setBackgroundResource(R.drawable.circle_customer);
				} else {
					background.setBackgroundResource(R.drawable.circle_salechance);
				}
			}
		} else {
			// Otherwise, an empty taskState or "1" gives the undealt circle. Any other number, for
			// example "2", gives the plain circle.
			if (ValueUtil.isEmpty(taskState)) {
				background.setBackgroundResource(R.drawable.circle_undeal);
			} else {
				if (Integer.parseInt(taskState) == 1) {
					background.setBackgroundResource(R.drawable.circle_undeal);
				} else {
					background.setBackgroundResource(R.drawable.circle);
				}
			}
		}

		return view;
	}

	public void setIsSummary(boolean isSummary) {
		this.isSummary = isSummary;
	}
}
