package android.databinding;

/**
 * Stands in for the class that data binding's build step generates. This app declares no binding
 * adapters, so the component has no getters.
 */
public interface DataBindingComponent {
}
