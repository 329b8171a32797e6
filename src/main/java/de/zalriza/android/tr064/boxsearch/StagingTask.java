package de.zalriza.android.tr064.boxsearch;

/**
 * Base for tasks that fetch device details when run and report success or failure through the
 * optional listener, once per run.
 */
public abstract class StagingTask implements Runnable {

  private StagingListener listener = null;

	/** the settings to be used during staging */
	protected SearchSettings settings = null;


  public interface StagingListener
  {
    void onResult(boolean success);
  }

  /**
   * Replaces any listener given to the constructor and returns this so the call can be chained.
   */
  public StagingTask setListener(StagingListener stagingListener)
  {
    listener = stagingListener;
    return this;
  }


	/**
	 * Creates a new staging task with settings.
	 * @param settings Staging task settings.
	 * @param stagingListener the listener, which has 'onResult()' method to be called by 'notifyResult()'
	 */
	public StagingTask(SearchSettings settings, StagingListener stagingListener) {
		this.settings = settings;
		listener = stagingListener;
	}

	/**
	 * Passes the staging result to the listener, if there is one.
	 */
	protected void notifyResult(boolean success) {
		if (listener != null) listener.onResult(success);
	}
}
