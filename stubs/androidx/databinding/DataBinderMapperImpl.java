// Stand-in for the DataBinderMapperImpl that the data binding compiler generates (no such compiler
// runs in this build): maps layout fragment_article to its binding, ArticleBinding.
package androidx.databinding;

import android.view.View;

import jp.telrolix.vplayer.free.R;
import jp.telrolix.vplayer.free.databinding.ArticleBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.fragment_article ? new ArticleBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
