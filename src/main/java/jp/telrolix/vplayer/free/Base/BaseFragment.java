/*
 * Base for fragments that pair with a BasePresenter and implement the BaseView callbacks with
 * dialogs. onCreate does four things in order: it captures the host activity weakly, lets the
 * subclass create its presenter, attaches this fragment as the presenter's view, and builds a
 * non-cancelable progress dialog. showLoading and hideLoading drive that progress dialog.
 * showError, showMessage and showNotConnected all show a single-button alert. Subclasses supply
 * initPresenter and initViews; AndroidAnnotations runs initViews after the views are bound.
 */
package jp.telrolix.vplayer.free.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.AfterViews;

@EFragment
abstract public class BaseFragment<T extends BasePresenter> extends Fragment implements BaseView
{
    public static final String TAG = "BaseFragment";
    protected T presenter;
    private ProgressDialog progressDialog;
    /**
     * Weak so this fragment does not keep its activity alive. get() returns null once the activity
     * is collected, and the field itself is null until onCreate runs.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Reads getHostActivity(), so it can only run after onCreate has set activityRef.
     */
    private void createProgressDialog()
    {
	progressDialog = new ProgressDialog( getHostActivity() );
	progressDialog.setMessage( "Loading..." );
	progressDialog.setCancelable( false );
    }

    /**
     * Does nothing if the dialog was never created and dismisses only when it is showing.
     * showProgress mirrors this, so repeated calls have no extra effect.
     */
    public void dismissProgress()
    {
	Dialog dialog = progressDialog;
	if ( dialog != null && dialog.isShowing() )
            progressDialog.dismiss();
    }

    public Activity getHostActivity()
    {
	return activityRef.get();
    }

    protected void onConnectionChanged( boolean flag )
    {
    }

    protected void showErrorDialog( @NonNull String message )
    {
        // Any exception from building or showing the alert is printed and ignored, so a failed
        // alert never propagates to the caller.
        try {
            new AlertDialog.Builder( getHostActivity() )
                    .setMessage( message )
                    .setPositiveButton( android.R.string.ok, null )
                    .show();
        }
        catch ( Exception exception ) {
	    exception.printStackTrace();
        }
    }

    /**
     * Uses the appcompat AlertDialog rather than the platform one used by showErrorDialog, and
     * unlike it does not catch exceptions. The OK handler runs the caller's listener, which may be
     * null, and then dismisses the dialog.
     */
    protected void showDialog( @NonNull String message,
                               final DialogInterface.OnClickListener onClickListener )
    {
	new androidx.appcompat.app.AlertDialog.Builder( getHostActivity() )
	    .setMessage( message )
	    .setPositiveButton( android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
				    public void onClick( DialogInterface dialog, int which )
				    {
					if ( onClickListener != null )
					    onClickListener.onClick( dialog, which );
					dialog.dismiss();
				    }
                                }
                              )
	    .show();
    }

    protected abstract void initPresenter();

    /**
     * AndroidAnnotations calls this once the layout's views are injected, so subclasses can safely
     * reference their views here.
     */
    @AfterViews
    protected abstract void initViews();

    @Override
    public void hideLoading()
    {
	dismissProgress();
    }

    @Override
    public void showError( String err )
    {
	showErrorDialog( err );
    }

    @Override
    public void showMessage( String msg )
    {
	// Messages reuse the error alert, so nothing distinguishes them from errors on screen.
	showErrorDialog( msg );
    }

    public void showProgress()
    {
	Dialog dialog = progressDialog;
	if ( dialog != null && !dialog.isShowing() )
            progressDialog.show();
    }

    @Override
    public void showLoading()
    {
	showProgress();
    }

    @Override
    public void showNotConnected()
    {
	showErrorDialog( "Not connected" );
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState )
    {
	super.onActivityCreated( savedInstanceState );

	// A clickable root consumes touches, so taps on empty parts of this fragment do not fall
	// through to views stacked beneath it.
	if ( getView() != null )
	    getView().setClickable( true );
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
	super.onCreate( savedInstanceState );
        // Must precede createProgressDialog, which builds the dialog on getHostActivity().
        activityRef = new WeakReference<>( getActivity() );
	initPresenter();

	// initPresenter may leave presenter null, in which case attaching is skipped.
	if ( presenter != null )
	    presenter.attachView( this );

	createProgressDialog();
    }
}
