/**
 * Callback contract: start, selection by id, per-update and finish hooks.
 */
public interface Listener {

    public void onStart();

    public void onSelect(int id);

    public void onUpdate();

    public void onFinish();

}
