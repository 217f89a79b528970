/*
 * Base class for ListView adapters whose rows all come from one layout, named by its resource
 * name, and that subclasses fill in. getView obtains a ViewHolder for a new or recycled row view.
 * It calls onHolderCreated only when that view was just inflated, and it calls bindView on every
 * call with the item at that position.
 */
package com.talvavia.sdk.witgame.common.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;

import java.util.List;

/**
 * ListView的适配器基类
 * 
 * @param <T>
 *            listView中元素对应的类型
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> items;
	protected ResourceHelper resHelper;
	protected final int layoutId;

	/**
	 * 创建BaseListAdapter
	 * 
	 * @param context
	 *            上下文
	 * @param items
	 *            ListView中的数据
	 * @param convertViewRes
	 *            Adapter缓存的视图的布局文件名称
	 */
	public BaseListAdapter(Context context, List<T> items, String convertViewRes) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		// Only the application context is kept, and it is what row inflation and toasts use
		// instead of the caller's context.
		this.context = context.getApplicationContext();
		this.items = items;
		resHelper = new ResourceHelper(context);
		// The layout name is resolved to an id once, here, and every row reuses layoutId.
		layoutId = resHelper.getId(convertViewRes);
	}

	protected void showToast(String msg) {
		ToastUtils.showToast(this.context, msg);
	}

	protected void showToastByName(String stringName) {
		// The string name is resolved to an id through ResourceHelper, and the text is then loaded
		// through context.getString.
		showToast(getResourceId(stringName));
	}

	protected void showToast(int stringId) {
		showToast(context.getString(stringId));
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		// A negative or too-large position, or a null list, gives null, so bindView must accept a
		// null item.
		if (position < 0 || items == null || position > items.size() - 1) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means ViewHolder.obtain will inflate a new row, so the one-time setup
		// runs only then; bindView runs on every call because recycled rows show other items.
		boolean mustBind = (convertView == null);
		ViewHolder holder = obtainHolder(position, convertView, parent);
		if (mustBind) {
			onHolderCreated(holder);
		}
		bindView(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * 每次{@link ViewHolder}创建时调用，在这里可以获取视图中的控件、为控件绑定事件。
	 * @param holder 缓存视图的工具类
	 */
	protected void onHolderCreated(ViewHolder holder) {}

	private ViewHolder obtainHolder(int position, View convertView,
			ViewGroup parent) {
		return ViewHolder.obtain(this.context, convertView, parent, layoutId,
				position);
	}
	
	/**
	 * 为视图对象的参数赋值
	 * 
	 * @param holder
	 *            缓存视图的工具类{@link ViewHolder}
	 * @param item 当前item的对象
	 *  
	 */
	public abstract void bindView(ViewHolder holder, T item);
	
	public int getResourceId(String resName){
		return resHelper.getId(resName);
	}
}
