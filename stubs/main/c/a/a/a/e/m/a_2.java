/*
 * Stand-in for Google Play services' achievement buffer, which no public registry serves.
 */
package c.a.a.a.e.m;

import com.google.android.gms.games.achievement.Achievement;

import java.util.Iterator;
import java.util.List;

public class a_2 implements Iterable<Achievement> {

    private final List<Achievement> entries;

    public a_2(List<Achievement> entries) {
        this.entries = entries;
    }

    public int getCount() {
        return entries.size();
    }

    @Override
    public Iterator<Achievement> iterator() {
        return entries.iterator();
    }
}
