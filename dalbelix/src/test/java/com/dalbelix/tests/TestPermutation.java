/*
 * Tests how a Permutation is built, inverted and composed. fromList and compute return Optionals
 * that are expected to be empty when the input is not a permutation. compose also returns an
 * Optional, which the tests unwrap with get. Permutations are compared with equals, so equal
 * mappings count as equal even when they were built differently.
 */
package com.dalbelix.tests;

import com.dalbelix.datastructure.Permutation;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

public class TestPermutation {

   @Test
   public void testIdentity() {
       Assert.assertTrue(Permutation.identity(10).isIdentity());
       Assert.assertTrue(Permutation.identity(10).inverse().isIdentity());
   } 
   
   @Test
   public void testInverse() {
       Assert.assertEquals(Permutation.identity(5), Permutation.identity(5).inverse());

       Permutation p1 = Permutation.fromList(new int[]{1,2,0}).get();
       Permutation p2 = p1.inverse();
       // Composing p1 with its inverse must give identity(3), and inverting twice must give back
       // p1.
       Permutation p3 = p1.compose(p2).get();

       Assert.assertEquals(p3, Permutation.identity(3));
       Assert.assertEquals(p2.inverse(), p1);
   }

   @Test
   public void testAssoc() {
       Permutation p1 = Permutation.fromList(new int[]{1,2,0,3}).get();
       Permutation p2 = Permutation.fromList(new int[]{0,2,3,1}).get();
       Permutation p3 = Permutation.fromList(new int[]{2,3,0,1}).get();

       Permutation p1p2 = p1.compose(p2).get();
       Permutation p2p3 = p2.compose(p3).get();

       // Both sides are Optionals, so this checks that (p1∘p2)∘p3 and p1∘(p2∘p3) are both present
       // or both empty and, if present, that they are equal.
       Assert.assertEquals(p1p2.compose(p3), p1.compose(p2p3));
   }

   @Test
   public void testDirectCreation() {
       Assert.assertNotSame(Permutation.fromList(new int[]{0,1,2}), Optional.empty());
       Assert.assertNotSame(Permutation.fromList(new int[]{2,0,1}), Optional.empty());
       Assert.assertNotSame(Permutation.fromList(new int[]{1,2,0}), Optional.empty());

       // These arrays are expected to be rejected: one has a negative entry, one has the entry 3,
       // which is out of range for length 3, and one repeats 2.
       Assert.assertSame(Permutation.fromList(new int[]{2,0,-1}), Optional.empty());
       Assert.assertSame(Permutation.fromList(new int[]{2,0,3}), Optional.empty());
       Assert.assertSame(Permutation.fromList(new int[]{2,0,2}), Optional.empty());
   }

   @Test
   public void testCreation() {
       List<String> one = Arrays.asList("foo","bar","baz");
       List<String> two = Arrays.asList("bar","baz","foo");

       Optional<Permutation> optP1 = Permutation.compute(one, two);
       Optional<Permutation> optP2 = Permutation.compute(two, one);

       Assert.assertNotSame(optP1, Optional.empty());
       Assert.assertNotSame(optP2, Optional.empty());
       Assert.assertEquals(optP1.get().inverse(), optP2.get());

       // three shares bar and baz with the other lists but has qux instead of foo, so no
       // reordering maps either list onto it, in either argument order.
       List<String> three = Arrays.asList("bar","baz", "qux");

       Optional<Permutation> optP3 = Permutation.compute(one, three);
       Optional<Permutation> optP4 = Permutation.compute(three, one);
       Optional<Permutation> optP5 = Permutation.compute(two, three);
       Optional<Permutation> optP6 = Permutation.compute(three, two);

       Assert.assertSame(optP3, Optional.empty());
       Assert.assertSame(optP4, Optional.empty());
       Assert.assertSame(optP5, Optional.empty());
       Assert.assertSame(optP6, Optional.empty());
   }
}
