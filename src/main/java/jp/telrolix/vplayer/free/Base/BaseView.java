/*
 * Callbacks a presenter uses to drive its screen: showing and hiding loading, and reporting
 * errors, messages and a lost connection.
 */
package jp.telrolix.vplayer.free.Base;

public interface BaseView<T>
{
    public abstract void showError( String errorMsg );
    public abstract void hideLoading();
    public abstract void showLoading();
    public abstract void showMessage( String message );
    public abstract void showNotConnected();
}
