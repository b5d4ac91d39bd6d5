package com.evvevia.android_ex.reward;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrodor.android.screen.ColorTable;

import java.util.List;

/**
 * List adapter for the reward wall rows. Titles come from the list given to the constructor, while
 * notes and star counts are read at the same position from RewardListDialog's static arrays. Those
 * arrays must therefore be filled in the same order, and be at least as long as the list, before
 * the list is shown.
 */
public class RewardWallAdapter extends ArrayAdapter {
	//==========================================================================
	private Context context;
	private List items;
	private LayoutInflater inflater;

	//==========================================================================
	public RewardWallAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//==========================================================================
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated for every call.
		View view = inflater.inflate(
				ColorTable.idOf("layout.reward_walls_list_item"), null);
		
		TextView tTitle = (TextView) view.findViewById(
				ColorTable.idOf("id.reward_walls_list_item_" + "name"));
		tTitle.setText((String) items.get(position));

		TextView tNote = (TextView) view.findViewById(
				ColorTable.idOf("id.reward_walls_list_item_" + "note"));
		tNote.setText(RewardListDialog.notes[position]);
		
		ImageView iIcon = (ImageView) view.findViewById(
				ColorTable.idOf("id.reward_walls_list_item_" + "icon"));
		// A star count above 0 picks the icon by name, so 2 loads "drawable.reward_icon_star2". A
		// count of 0 or less, or a failed lookup, leaves the inflated icon as is and grays the
		// note with opaque 0xff999999.
		if (RewardListDialog.stars[position] > 0) {
			try {
				iIcon.setImageDrawable(context.getResources().getDrawable(
						ColorTable.idOf("drawable.reward_icon_star" + RewardListDialog.stars[position])));
			}
			catch (Exception ex) {
				// Star icon not found
				tNote.setTextColor(0xff999999);
			}
		}
		else {
			tNote.setTextColor(0xff999999);
		}

		return view;
	}
}
