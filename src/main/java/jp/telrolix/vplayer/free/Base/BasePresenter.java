/*
 * Holds a Context and a BaseView for a presenter subclass and offers network checks that update
 * that view. BaseFragment calls attachView from onCreate. Until then, or after detachView, view is
 * null. The check methods touch the view only when the network is unavailable, so on that path
 * they throw NullPointerException.
 */
package jp.telrolix.vplayer.free.Base;

import android.content.Context;

import jp.telrolix.vplayer.free.Control.NetworkUtils;

abstract public class BasePresenter<T extends BaseView>
{
    protected final String tag;
    protected Context context;
    protected T view;

    public BasePresenter( Context context )
    {
	// Takes the runtime subclass's simple name, so a subclass named Foo gets the tag "Foo" rather
	// than "BasePresenter".
	tag = getClass().getSimpleName();
	this.context = context;
    }

    protected void attachView( T view )
    {
	this.view = view;
    }

    protected void detachView()
    {
	view = null;
    }

    /**
     * Returns false and hides loading without telling the user. checkNetworkAndReport does the
     * same and also calls showNotConnected.
     */
    public boolean checkNetwork()
    {
	if ( !NetworkUtils.isNetworkAvailable( context ) ) {
	    view.hideLoading();
	    return false;
	}

	return true;
    }

    public boolean checkNetworkAndReport()
    {
	if ( !NetworkUtils.isNetworkAvailable( context ) ) {
	    view.hideLoading();
	    view.showNotConnected();
	    return false;
	}

	return true;
    }

    public Context getContext()
    {
	return context;
    }

    public T getView()
    {
	return view;
    }

    public void setContext( Context context )
    {
	this.context = context;
    }

    /**
     * Same effect as attachView, but public.
     */
    public void setView( T view )
    {
	this.view = view;
    }
}
