/*
 * Implements ResourceManager by printing each call to standard output and returning null from
 * every add method.
 */
package com.t4l.io;

public class NullResourceManager implements ResourceManager {

  public String addResource( String resourceName, ResourceWriter writer ) {
    System.out.println("addResource(" + resourceName + ", " + writer + " );");

    return null;
  }

  public String addUniqueResource( String resourceName, ResourceWriter writer, int priority ) {
    System.out.println("addUniqueResource(" + resourceName + ", " + writer + ", " + priority + " );");
    return null;
  }

  public String addUniqueResource( String resourceName, ResourceWriter writer ) {
    System.out.println("addUniqueResource(" + resourceName + ", " + writer + " );");
    return null;
  }

  static long idCtr = 0;
  /**
   * Each new instance takes the current counter value and then advances it, so the first instance
   * gets id 0.
   */
  long id = idCtr++;
  public long getID() { return id;}

}
