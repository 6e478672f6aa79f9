/*
 * Picks elements at random in proportion to their weights. Running weight totals are stored as
 * TreeMap keys, and a uniform draw scaled to the total selects the first key above it.
 */
package org.velrolia.component;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * создает Map со случайно выбираемыми элементами, на основе TreeMap
 *
 * @param <E>
 */
public class RandomCollection<E> {
  private final NavigableMap<Double, E> map = new TreeMap<Double, E>();
  private final Random random;
  private double total = 0;

  public RandomCollection(Random rnd) {
    random = rnd;
  }

  public RandomCollection() {
    this(new Random());
  }

  /**
   * Adding A with weight 1 and B with weight 3 gives keys 1.0→A and 4.0→B; non-positive weights
   * are skipped.
   */
  public RandomCollection<E> add(E element, double weight) {
    if (weight <= 0) return this;
    total += weight;
    map.put(total, element);
    return this;
  }

  public RandomCollection<E> fill(Map<E, Double> weights) {
    for (Map.Entry<E, Double> e : weights.entrySet()) {
      add(e.getKey(), e.getValue());
    }

    return this;
  }

  public E next() {
    // The draw lies in [0, total) and higherEntry takes the first key strictly above it, so 2.5
    // selects B. At least one element must have been added.
    double value = random.nextDouble() * total;
    return map.higherEntry(value).getValue();
  }

  public void clear() {
    total = 0;
    map.clear();
  }


}
