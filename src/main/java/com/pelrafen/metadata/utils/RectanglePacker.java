package com.pelrafen.metadata.utils;

/**
 * Packs rectangles into a fixed area with a binary tree: each placed rectangle splits the free
 * space it was put in into the part to its right and the part below it.
 */
public class RectanglePacker<T> {

  public static class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;
    public Object id;

    Rectangle(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  private static class Node {
    Rectangle area;
    Node right;
    Node below;
    boolean used;

    Node(int x, int y, int width, int height) {
      area = new Rectangle(x, y, width, height);
    }
  }

  private final Node root;
  private final int padding;

  public RectanglePacker(int width, int height, int padding) {
    this.root = new Node(0, 0, width, height);
    this.padding = padding;
  }

  /**
   * Returns where the rectangle was placed, or null when there is no room left for it.
   */
  public Rectangle insert(int width, int height, T id) {
    Node node = find(root, width + padding, height + padding);
    if (node == null) {
      return null;
    }
    node.used = true;
    Rectangle a = node.area;
    node.right = new Node(a.x + width + padding, a.y, a.width - width - padding, height + padding);
    node.below = new Node(a.x, a.y + height + padding, a.width, a.height - height - padding);
    Rectangle result = new Rectangle(a.x, a.y, width, height);
    result.id = id;
    return result;
  }

  private Node find(Node node, int width, int height) {
    if (node.used) {
      Node found = find(node.right, width, height);
      return found != null ? found : find(node.below, width, height);
    }
    return (width <= node.area.width && height <= node.area.height) ? node : null;
  }
}
