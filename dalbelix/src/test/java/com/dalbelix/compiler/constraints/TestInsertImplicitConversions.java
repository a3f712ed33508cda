/*
 * Unit test of InsertImplicitConversions.refModeIntersection, which maps an inference result to a
 * refmode predicate and its entity, or to none. setUp builds mock entities: person with a string
 * refmode and subtypes male and female, car with no refmode, and desk with an int refmode. Helpers
 * build intersections in either argument order and unwrap either element of the returned pair,
 * mapping none to null so assertions can use assertNull.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrInt;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrPrimitive;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestInsertImplicitConversions {

    /**
     * Each intr overload keeps argument order, so tests can check that the entity-first and
     * primitive-first intersections give the same result.
     */
    private static InferenceResult intr(Predicate pred1, Predicate pred2) {
        return IrIntersection.of(pred(pred1), pred(pred2));
    }

    private static InferenceResult intr(Predicate pred, IrPrimitive prim) {
        return IrIntersection.of(pred(pred), prim);
    }

    private static InferenceResult intr(IrPrimitive prim, Predicate pred) {
        return IrIntersection.of(prim, pred(pred));
    }

    /**
     * Wraps the predicate through InferenceResults.type and casts it to SimpleInferenceResult,
     * instead of building an IrEntity as the other overloads do.
     */
    private static InferenceResult intr(Predicate t1, SimpleInferenceResult t2) {
        return IrIntersection.of((SimpleInferenceResult) InferenceResults.type(t1), t2);
    }

    private static IrEntity pred(Predicate predicate) {
        return new IrEntity(predicate);
    }

    private IrPrimitive string;

    private IrInt intN;

    private Predicate person;
    private Predicate male;
    private Predicate female;
    private Predicate personid;
    private Predicate car;

    private Predicate desk;

    private Predicate deskid;

    /**
     * Returns the first element of the pair, the refmode predicate, checked with
     * FrozenArgumentTypesOnly; null when no conversion applies.
     */
    private static Predicate refModeInter(InferenceResult set) {

        Option<Tuple2<Predicate, Predicate>> conversionInfo = InsertImplicitConversions
                .refModeIntersection(set, new FrozenArgumentTypesOnly());
        if (conversionInfo.isSome()) {
            return conversionInfo.unwrap().get1();
        } else {
            return null;
        }
    }

    /**
     * Returns the second element of the pair, the entity side of the intersection; null when no
     * conversion applies.
     */
    private static Predicate refModeInterEntity(InferenceResult set) {

        Option<Tuple2<Predicate, Predicate>> conversionInfo = InsertImplicitConversions
                .refModeIntersection(set, new FrozenArgumentTypesOnly());
        if (conversionInfo.isSome()) {
            return conversionInfo.unwrap().get2();
        } else {
            return null;
        }
    }

    /**
     * Produces a mutable java.util.List holding the one refmode, which setRefModes takes.
     */
    private static <T> List<T> singletonList(T x) {
        List<T> list = new ArrayList<T>(1);
        list.add(x);
        return list;
    }

    @Before
    public void setUp() {
        string = IrPrimitive.STRING;
        intN = IrInt.INSTANCE;

        // person is built as a frozen entity first, so the later male and female mocks can name it
        // as their supertype.
        person = MockPredicates.mockPredicate("person", true);

        personid = MockPredicates.mockPredicate("person:id", 2);
        // The refmode is attached to person and then typed (person, string) and frozen; the frozen
        // types are what FrozenArgumentTypesOnly relies on.
        person.setRefModes(singletonList(personid));
        personid.setArgType(person, 0);
        personid.setArgType(StringType.INSTANCE, 1);
        personid.setFrozen();

        male = MockPredicates.mockPredicate("male", person);
        female = MockPredicates.mockPredicate("female", person);

        car = MockPredicates.mockPredicate("car", true);

        desk = MockPredicates.mockPredicate("desk", true);
        deskid = MockPredicates.mockPredicate("desk:id", 2);
        desk.setRefModes(singletonList(deskid));
        deskid.setArgType(desk, 0);
        // desk:id takes the int primitive converted to a type, so the desk tests cover an int
        // refmode rather than a string one.
        deskid.setArgType(intN.asType(), 1);
        deskid.setFrozen();
    }

    @Test
    public void testRefmodeIntersection() {
        // Bottom
        Assert.assertNull(refModeInter(IrBottom.INSTANCE));
        // Uninteresting arguments
        Assert.assertNull(refModeInter(pred(person)));
        Assert.assertNull(refModeInter(pred(male)));
        Assert.assertNull(refModeInter(string));
        Assert.assertNull(refModeInter(IrIntersection.TOP));
        // valid arguments
        Assert.assertEquals(personid, refModeInter(intr(person, string)));
        Assert.assertEquals(person, refModeInterEntity(intr(person, string)));
        Assert.assertEquals(personid, refModeInter(intr(string, person)));
        // For male and string the refmode comes from male's supertype person, while the entity
        // element stays male itself.
        Assert.assertEquals(personid, refModeInter(intr(male, string)));
        Assert.assertEquals(male, refModeInterEntity(intr(male, string)));
        Assert.assertEquals(personid, refModeInter(intr(string, male)));
        // two Entities
        Assert.assertNull(refModeInter(intr(male, female)));
        Assert.assertNull(refModeInter(intr(car, male)));

        // int refmodes
        Assert.assertEquals(deskid, refModeInter(intr(desk, intN)));
        // intN is IrInt.INSTANCE, so both lines check the same int intersection against desk:id.
        Assert.assertEquals(deskid, refModeInter(intr(desk, IrInt.INSTANCE)));

        // Legal
        InferenceResult maleStringPerson = pred(male).glb(string.glb(pred(person)));

        Assert.assertEquals(personid, refModeInter(maleStringPerson));
    }
}
