/*
 * Binds fragment_article's list, loading and empty views by id, with no variables or observed
 * fields.
 */
package jp.telrolix.vplayer.free.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import jp.telrolix.vplayer.free.R;

/**
 * Binding of layout fragment_article (as the data binding compiler would generate it): the views
 * the article list uses, and no variables.
 */
public class ArticleBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final View loadingView;
    @NonNull
    public final View emptyView;

    public ArticleBinding(DataBindingComponent component, View root) {
        // The 0 tells the base class there are no observable fields, which is why onFieldChange
        // always reports no change.
        super(component, root, 0);
        recyclerView = root.findViewById(R.id.recyclerView);
        loadingView = root.findViewById(R.id.loadingView);
        emptyView = root.findViewById(R.id.emptyView);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells the caller that no variable id belongs to this layout.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
