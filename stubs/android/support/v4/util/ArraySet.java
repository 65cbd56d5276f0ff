// Stands in for the Android support library's android.support.v4.util.ArraySet (only its java.util.Set behaviour is used).
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
