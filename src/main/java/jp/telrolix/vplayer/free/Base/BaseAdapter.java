/*
 * Base RecyclerView adapter that keeps the Context given at construction and exposes it and its
 * Resources to subclasses. BaseAdapterItemListener lets callers hear about item removal and
 * selection by adapter position.
 */
package jp.telrolix.vplayer.free.Base;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    public static final String NAME = "Base Adapter";
    private final Context context;

    protected Context getContext()
    {
	return context;
    }

    protected Resources getResources()
    {
	return context.getResources();
    }

    protected BaseAdapter( @NonNull Context context )
    {
	this.context = context;
    }

    public static interface BaseAdapterItemListener
    {
	public abstract void onItemRemoved( int position );
	public abstract void onItemSelected( int position );
    }
}
