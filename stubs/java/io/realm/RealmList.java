// Stand-in for Realm's RealmList: the list type of to-many fields (model objects or plain values).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
