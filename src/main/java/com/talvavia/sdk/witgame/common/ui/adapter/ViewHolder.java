/*
 * Keeps a row view inflated from a layout id, together with the views already found in it, and
 * stores itself as that row view's tag. obtain inflates a new holder when there is no row view to
 * reuse; otherwise it takes the holder from the tag and updates its position. findView looks up
 * controls by resource name and keeps up to 50 found views per holder.
 */
package com.talvavia.sdk.witgame.common.ui.adapter;

import android.content.Context;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvavia.sdk.witgame.common.res.ResourceHelper;

public class ViewHolder{
	
	private final LruCache<String, View> viewCache;
	private int position;
	private View convertView;
	private Context context;
	protected ResourceHelper resHelper;
	
	private ViewHolder(Context context, ViewGroup parent, int layoutId,
			int position) {
		if(context == null)throw new NullPointerException("context is null");
		this.context = context.getApplicationContext();
		resHelper = new ResourceHelper(context);
		this.position = position;
		viewCache = new LruCache<String, View>(50);
	
		// With attachToRoot false, the parent only supplies layout parameters and the inflated
		// view is not added to it here.
		convertView = LayoutInflater.from(this.context).inflate(layoutId, parent,
				false);
		// The tag is how obtain finds this holder again when the row view is recycled.
		convertView.setTag(this);
	}

	public static ViewHolder obtain(Context context, View convertView, ViewGroup parent,
			int layoutId, int position) {
		ViewHolder holder ;
		if(convertView == null){
			holder = new ViewHolder(context, parent, layoutId, position);
		}else{
			// A recycled convertView must have been created by this class, because its tag is cast
			// to ViewHolder.
			holder = (ViewHolder) convertView.getTag();
			holder.position = position;
		}
		return holder;
	}

	/** 按资源名称查找控件，查找结果会被缓存 */
	public <T extends View> T findView(String name) {
		View view = viewCache.get(name);
		// Only found views are cached, so each lookup of a name that is absent from the layout
		// repeats findViewById; the unchecked cast means a mismatched T fails at the caller.
		if (view == null) {
			view = convertView.findViewById(getResourceId(name));
			if (view != null) {
				viewCache.put(name, view);
			}
		}
		return (T) view;
	}
	public View getConvertView() {
		return convertView;
	}

	public int getPosition() {
		return position;
	}

	public Context getContext() {
		return context;
	}
	public int getResourceId(String resName){
		return resHelper.getId(resName);
	}

}
