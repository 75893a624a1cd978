package nl.lanbetec;

import android.app.Application;

/**
 * Handles application initialisation.
 */
public interface ApplicationInitializer {

  /**
   * Initialise the application
   * @param context the application context object
   */
  public void initialize(Application context);

}
