/*
 * Maps variable names to VarDecls by delegating to one of two interchangeable stores: a small
 * array scanned linearly while there are at most THRESHOLD entries, and an insertion-ordered
 * LinkedHashMap above that. A store's add and remove return the store to use afterwards, which may
 * be a new store of the other kind, so VarDeclMap reassigns its single field on every change and
 * callers never hold a store directly. Both stores keep entries in insertion order, so keySet and
 * values come out in the order they were added.
 */
package com.dalbelix.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class VarDeclMap {

  /**
   * Size boundary between the stores: up to 6 entries use the array store, and 7 or more use the
   * map store.
   */
  protected static final int THRESHOLD = 6;

  private VarDeclStore _varDeclStore;

  protected VarDeclMap() { }

  public final static VarDeclMap createMap(VarDecl... varDecls) {
    VarDeclMap map = new VarDeclMap();

    // Seven or more initial decls go straight into a map store; an empty argument gives an array
    // store whose array has length 1.
    if (varDecls.length > THRESHOLD) {
      map._varDeclStore = new VarDeclMapStore(varDecls);
    } else { 
      map._varDeclStore = new VarDeclArrayStore(varDecls);
    }
    return map;
  }

  public int size() {
    return _varDeclStore.size();
  }

  public String[] keySet() {
    return _varDeclStore.keySet();
  }

  public boolean containsKey(String key) {
    return _varDeclStore.containsKey(key);
  }

  public Collection<VarDecl> values() {
    return _varDeclStore.values();
  }

  public void add(VarDecl decl) {
    // The returned store replaces the current one, because adding a seventh entry turns an array
    // store into a map store.
    _varDeclStore = _varDeclStore.add(decl);
  }

  public void remove(VarDecl decl) {
    // The returned store replaces the current one, because dropping to THRESHOLD or fewer entries
    // turns a map store back into an array store.
    _varDeclStore = _varDeclStore.remove(decl);
  }

  public VarDecl get(String varName) {
    return _varDeclStore.get(varName);
  }

  interface VarDeclStore {
    public int size();

    public String[] keySet();

    public boolean containsKey(String key);

    public Collection<VarDecl> values();

    public VarDeclStore add(VarDecl decl);

    public VarDeclStore remove(VarDecl decl);

    public VarDecl get(String varName); 

  }

  // array-backed store, used while there are at most THRESHOLD entries
  static class VarDeclArrayStore implements VarDeclStore {

    /**
     * Only the first _size slots hold entries; the array is usually longer to leave room for
     * appends.
     */
    private VarDecl[] _varDeclArray;
    private int _size;

    VarDeclArrayStore(VarDecl... varDecls) {
      // Capacity is 1.25 times the count, truncated, so 4 decls give an array of length 5.
      _varDeclArray = new VarDecl[arraySize(varDecls.length)];

      for (int i = 0; i < varDecls.length; i++) {
        _varDeclArray[i] = varDecls[i];
      }
      _size = varDecls.length;
    }

    VarDeclArrayStore(Collection<VarDecl> varDecls) {
      _varDeclArray = new VarDecl[arraySize(varDecls.size())];

      int i = 0;
      for (VarDecl varDecl : varDecls) {
        _varDeclArray[i] = varDecl;
        i++;
      }
      _size = i;
    }

    @Override
    public int size() {
      return _size;
    }

    @Override
    public String[] keySet() {
      String[] keys = new String[_size];
      for (int i = 0; i < _size; i++) {
        keys[i] = _varDeclArray[i].getName();
      }

      return keys;
    }

    @Override
    public boolean containsKey(String key) {
      for (int i = 0; i < _size; i++) {
        if (_varDeclArray[i].getName().equals(key)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Collection<VarDecl> values() {
      ArrayList<VarDecl> list = new ArrayList<VarDecl>();
      for (int i = 0; i < _size; i++) {
        list.add(_varDeclArray[i]);
      }
      return list;
    }

    // returns a map-backed store once THRESHOLD is exceeded, so that the parent
    // can reference the new store
    @Override
    public VarDeclStore add(VarDecl decl) {
      VarDeclStore newStore = null;
      // At 6 entries, the seventh goes into a new map store holding all seven; this array store is
      // left unchanged, and the caller must switch to the returned store.
      if (_size == THRESHOLD) {
        return new VarDeclMapStore(this, decl);
      }
      // Grows only when full; for example, 5 entries in a length-5 array call resize(6).
      if (_size+1 > _varDeclArray.length) {
        resize(_size+1);
      }
      // Appends without checking for an existing name, so get and containsKey see the first entry
      // with that name.
      _varDeclArray[_size] = decl;
      _size++;

      return this;
    }

    @Override
    public VarDeclStore remove(VarDecl decl) {
      // The new array keeps the current length, so every entry fits even when none is removed.
      VarDecl[] newArray = new VarDecl[_varDeclArray.length];
      int newIndex = 0;
      for (int i = 0; i < _size; i++) {
        // Matches on equals of the VarDecl, not on its name, and drops every equal entry; if
        // nothing matches, the contents stay the same.
        if (!_varDeclArray[i].equals(decl)) {
          newArray[newIndex] = _varDeclArray[i];
          newIndex++;
        }
      }
      _varDeclArray = newArray;
      _size = newIndex;

      return this;
    }

    @Override
    public VarDecl get(String varName) {
      for (int i = 0; i < _size; i++) {
        if (_varDeclArray[i].getName().equals(varName)) {
          return _varDeclArray[i];
        }
      }
      return null;
    }

    // don't call this with newsize bigger than Store limit (currently THRESHOLD)
    protected void resize(int newsize) {
      int length = arraySize(newsize);
      // The cap is enough because add switches to a map store before the size can pass THRESHOLD;
      // for example, resize(6) computes 7 and is capped to 6.
      if (length > THRESHOLD) {
        length = THRESHOLD;
      }

      VarDecl[] newArray = new VarDecl[length];
      for (int i = 0; i < _size; i++) {
        newArray[i] = _varDeclArray[i];
      }
      _varDeclArray = newArray;
    }

    protected int arraySize(int size) {
      // Truncates 1.25 times size, so 6 gives 7 and 4 gives 5; a size of 0 would give 0, so the
      // minimum is 1 and there is always a slot to append into.
      int newsize = (int)(size*1.25);
      if (newsize > 0) return newsize;
      else return 1;
    }

  }

  // this Store uses a LinkedHashMap, which keeps insertion order
  static class VarDeclMapStore implements VarDeclStore {

    private Map<String, VarDecl> _varDeclMap;

    VarDeclMapStore(VarDecl... varDecls) {
      _varDeclMap = new LinkedHashMap<String, VarDecl>(varDecls.length);

      for (VarDecl varDecl : varDecls) {
        _varDeclMap.put(varDecl.getName(), varDecl);
      }
    }

    VarDeclMapStore(VarDeclArrayStore arrayStore, VarDecl newDecl) {
      // Copies the array entries in order, then appends the new decl; a duplicate name overwrites
      // the earlier value but keeps its position.
      _varDeclMap = new LinkedHashMap<String, VarDecl>(arrayStore.size() + 1);

      for (VarDecl decl : arrayStore.values()) {
        _varDeclMap.put(decl.getName(), decl);
      }
      _varDeclMap.put(newDecl.getName(), newDecl);
    }

    @Override
    public int size() {
      return _varDeclMap.size();
    }

    @Override
    public String[] keySet() {
      Set<String> keySet = _varDeclMap.keySet();
      String[] keys = new String[keySet.size()];
      keys = keySet.toArray(keys);
      return keys;
    }

    @Override
    public boolean containsKey(String key) {
      return _varDeclMap.containsKey(key);
    }

    @Override
    public Collection<VarDecl> values() {
      // Returns the map's live values view, unlike the array store's copy, so later adds and
      // removes show through it.
      return _varDeclMap.values();
    }

    @Override
    public VarDeclStore add(VarDecl decl) {
      // Replaces any decl with the same name, so adding a duplicate name leaves the size
      // unchanged.
      _varDeclMap.put(decl.getName(), decl);
      return this;
    }

    @Override
    public VarDeclStore remove(VarDecl decl) {
      _varDeclMap.remove(decl.getName());
      // Removal is by name, whatever decl object is stored under it; falling to 6 or fewer entries
      // converts back to an array store that keeps the remaining decls in insertion order.
      if (_varDeclMap.size() <= THRESHOLD) {
        return new VarDeclArrayStore(_varDeclMap.values());
      }
      return this;
    }

    @Override
    public VarDecl get(String varName) {
      return _varDeclMap.get(varName);
    }

  }
}
