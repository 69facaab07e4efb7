/*
 * Feeds a pager with one zoomable image page per path string. setPaths swaps in a list and
 * refreshes; instantiateItem builds each page through createPage, and destroyItem removes it
 * again.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evrarel.next.R;
import com.evrarel.next.view.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	
	private Context context;
	private List<String> paths = new ArrayList<>();
	
	public ImagePagerAdapter(Context context) {
		this.context = context;		
	}

	/**
	 * Adds the view to the parent itself and returns that same view as the page key, which
	 * isViewFromObject's identity check relies on; the placeholder shows until Glide has loaded
	 * the path.
	 */
	public View createPage(ViewGroup parent, int position) {		
		TouchImageView touchImageView = new TouchImageView(context);
		String path = paths.get(position);
		Glide.with(context)
			.load(path)
			.placeholder(R.drawable.img_null)
			.into(touchImageView);

		parent.addView(touchImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return touchImageView;		
	}
	
	public void setPaths(List<String> paths) {
		// Keeps the caller's list object itself, so later edits to that list change getCount
		// without this refresh.
		this.paths = paths;
		notifyDataSetChanged();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPage(container, position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}	
}
