/*
 * Sends the provider's log events to one java.util.logging Logger named for the package. Each
 * static method fetches a shared instance that getInstance creates on first use, then forwards to
 * that Logger. EPLevel wraps a standard Level, so callers pass the constants below rather than
 * Level values.
 */
package com.ca.security.provider.etpki;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Logger wrapper for the provider's logging events.
 */
class EPLogger
{
  private Logger logger;

  private EtpkiJNI etpki = new EtpkiJNI();

  static class EPLevel
  {
    Level lvl;
    EPLevel(Level l) { lvl = l; }
  }

  static final EPLevel SEVERE = new EPLevel(Level.SEVERE);
  static final EPLevel WARNING = new EPLevel(Level.WARNING);
  static final EPLevel INFO = new EPLevel(Level.INFO);
  static final EPLevel CONFIG = new EPLevel(Level.CONFIG);
  static final EPLevel FINE = new EPLevel(Level.FINE);
  static final EPLevel FINER = new EPLevel(Level.FINER);
  static final EPLevel FINEST = new EPLevel(Level.FINEST);

  private static EPLogger myInstance;

  /**
   * Later calls return the instance created by the first call, so every caller logs through the
   * same Logger.
   */
  static EPLogger getInstance()
  {
    if (myInstance == null)
    {
      myInstance = new EPLogger();
    }
    return myInstance;
  }

  static void log(EPLevel level, String msg)
  {
    EPLogger el = EPLogger.getInstance();
    el.logger.log(level.lvl, msg);
  }

  static void logp(EPLevel level, String method, String mclass, String msg)
  {
    EPLogger el = EPLogger.getInstance();
    // This method takes the method name before the class name, but Logger expects the class name
    // first, so the two are swapped here; entering and exiting do the same.
    el.logger.logp(level.lvl, mclass, method, msg);
  }

  static void entering(String method, String mclass)
  {
    EPLogger el = EPLogger.getInstance();
    el.logger.entering(mclass, method);
  }

  static void exiting(String method, String mclass)
  {
    EPLogger el = EPLogger.getInstance();
    el.logger.exiting(mclass, method);
  }

  static void exiting(String method, String mclass, Object o)
  {
    EPLogger el = EPLogger.getInstance();
    el.logger.exiting(mclass, method, o);
  }

  private EPLogger()
  {
    logger = Logger.getLogger("com.ca.security.provider.etpki");
  }
}
