package app.syvaria.stream;

import functions.Action;
import functions.Callback;

/** A function reference that the controller calls with no value or with one value. */
public interface Cancelable extends Action, Callback {
}
