// Stand-in for Realm's RealmList: a plain list. A Java class, so Kotlin code may add nullable elements as with Realm's.
package io.realm;

public class RealmList<E> extends java.util.ArrayList<E> {
    @Override
    public boolean add(E element) {
        return super.add(element);
    }
}
