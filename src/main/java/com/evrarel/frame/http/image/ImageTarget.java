package com.evrarel.frame.http.image;

import android.widget.ImageView;

/**
 * The ImageView an image is shown in. Keep one target per view (for example in a view holder):
 * it remembers the latest request, and results of older requests are not shown.
 */
public class ImageTarget {

	private ImageView view;
	private volatile ImageRequest request;

	public ImageTarget(ImageView view) {
		this.view = view;
	}

	public ImageView getView() {
		return view;
	}

	/**
	 * The request last made for this target.
	 */
	public ImageRequest getRequest() {
		return request;
	}

	void setRequest(ImageRequest request) {
		this.request = request;
	}
}
