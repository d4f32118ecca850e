// Stand-in for the DataBindingComponent interface that the data binding compiler generates (no
// such compiler runs in this build). The app binds no adapters, so it holds nothing.
package androidx.databinding;

public interface DataBindingComponent {
}
