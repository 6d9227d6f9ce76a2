/*
 * Turns a list of AppInfo into rows with an icon, a name and a checkbox, and keeps the set of
 * checked apps while multiple choice is on. Every change to the data, the mode or the checks calls
 * notifyDataSetChanged, so the rows are redrawn from this state. A tap toggles the check before it
 * reaches the listener, which can then read the new selection with getChecked.
 */
package at.elravo.appsyncer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import at.elravo.appsyncer.R;
import at.elravo.appsyncer.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per app: its icon and name, and a checkbox while multiple choice is on.
 */
public class AppInfoListAdapter extends BaseAdapter {
    private final Context context;
    private final OnAppClicked listener;
    private List<AppInfo> infos = new ArrayList<AppInfo>();
    /**
     * Membership goes by AppInfo.equals, which compares package names, and setInfos leaves this
     * list alone. So an app stays checked when new AppInfo objects for it arrive.
     */
    private final List<AppInfo> checked = new ArrayList<AppInfo>();
    private boolean multipleChoiceEnabled;

    public AppInfoListAdapter(Context context, OnAppClicked listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setInfos(List<AppInfo> infos) {
        this.infos = infos;
        notifyDataSetChanged();
    }

    /**
     * Turning multiple choice off drops the checks.
     */
    public void setMultipleChoiceEnabled(boolean enabled) {
        multipleChoiceEnabled = enabled;
        checked.clear();
        notifyDataSetChanged();
    }

    public List<AppInfo> getChecked() {
        return new ArrayList<AppInfo>(checked);
    }

    public void checkAll() {
        checked.clear();
        // Checks exactly the apps listed now, so any earlier check on an app no longer listed is
        // dropped.
        checked.addAll(infos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, but every part below is set again, including the checkbox and
        // both listeners, so nothing of the previous app remains.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_app_info, parent, false);
        final AppInfo info = getItem(position);
        TextView name = (TextView) row.findViewById(R.id.name);
        name.setText(info.getName());
        // The drawable is drawn within the bounds AppInfo gave it; an AppInfo read from JSON has
        // no icon, so its row shows none.
        name.setCompoundDrawables(info.getIcon(), null, null, null);
        CheckBox check = (CheckBox) row.findViewById(R.id.check);
        check.setVisibility(multipleChoiceEnabled ? View.VISIBLE : View.GONE);
        check.setChecked(checked.contains(info));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multipleChoiceEnabled) {
                    // remove returns false when the app was not checked, so this one call both
                    // unchecks it and decides whether to check it.
                    if(!checked.remove(info)) {
                        checked.add(info);
                    }
                    notifyDataSetChanged();
                }
                listener.onAppClicked(info);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onAppLongClicked(info);
                return true;
            }
        });
        return row;
    }

    public interface OnAppClicked {
        void onAppClicked(AppInfo info);

        void onAppLongClicked(AppInfo info);
    }
}
