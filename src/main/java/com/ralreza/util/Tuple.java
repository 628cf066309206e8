package com.ralreza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tuples.
 *
 */
public class Tuple {
    /**
     * Prevent instantiation.
     */
    private Tuple() {
    }

    /**
     * Base of the hash chain. Every subclass passes the parent's hash to DeepObjects.hashAll along
     * with its own element, so each chain starts from this 0.
     */
    @Override
    public int hashCode() {
        return 0;
    }
    /**
     * Checks only the runtime class. Each subclass adds its own element test on top, so a true
     * result here says nothing about the contents.
     */
    @Override
    public boolean equals(Object obj){
        return obj != null && obj.getClass() == getClass();
    }

    /**
     * Starts with an empty, insertion-ordered map. Each override fills the parent's map first and
     * then adds its element, so keys come out 1, 2, 3 ... in element order.
     */
    protected Map<Integer,Object> toMap(){
        return new LinkedHashMap<Integer,Object>();
    }

    /**
     * Returns the map it was given, so a toMap override can add its entry and return it in one
     * expression.
     */
    private static final <K,V> Map<K,V> putEntry(Map<K,V> map, K key, V val){
        map.put(key,val);
        return map;
    }

    /**
     * Returns this tuple's elements in order.
     * @return list of this tuple's elements
     */
    public final List<Object> toList(){
        // Values come back in insertion order, which the override chain makes element order. Null
        // elements stay as null entries. Each call builds a new list, so changing that list does
        // not change the tuple.
        return new ArrayList<Object>(toMap().values());
    }
    /**
     * Returns this tuple's elements in order.
     * @return array of this tuple's elements
     */
    public final Object[] toArray(){
        // Same order as toList. For Tuple.of("a", 2) this gives {"a", 2}.
        return toList().toArray();
    }
    /**
     * Converts each tuple of a collection to an array of its elements.
     * @param list List of tuples to convert.
     * @return List of object arrays.
     */
    @SuppressWarnings("unchecked")
    public static final List<Object[]> toArrays(
            Collection<? extends Tuple> list){
        // The result has one array per tuple, in the input's iteration order. An empty collection
        // gives an empty list, and a null element throws NullPointerException at toArray.
        List<Object[]> result = new ArrayList<Object[]>(list.size());
        for(Tuple tuple: list){
            result.add(tuple.toArray());
        }
        return result;
    }
    @Override
    public final String toString(){
        // Prints the index map, so Tuple.of("a", null) shows as {1=a, 2=null}. The method is
        // final, so every arity uses this format.
        return toMap().toString();
    }

    /**
     * Single-element tuple.
     *
     * @param <T1> type
     */
    public static class Tuple1<T1> extends Tuple {
        /**
         * map index
         */
        private static final int INDEX = 1;
        /**
         * first element
         */
        private final T1 first;

        /**
         *
         * @param a1 first
         */
        protected Tuple1(T1 a1) {
            // The private base constructor is reachable only from classes nested in Tuple. So
            // every Tuple instance is one of the TupleN classes below, and all of them extend
            // Tuple1.
            super();
            this.first = a1;
        }

        /**
         * @return the first
         */
        public T1 getFirst() {
            return first;
        }

        @Override
        public int hashCode(){
            // Passes the base hash 0 and first to hashAll. Subclasses repeat this one level at a
            // time, so a Tuple3's hash is built from 0, then first, second and third.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    first);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The cast needs no instanceof test because every Tuple is at least a Tuple1. First
            // elements are compared with DeepObjects.deepEquals, including when they are null.
            return super.equals(obj) && DeepObjects.deepEquals(
                    ((Tuple1<T1>)obj).getFirst(),
                    first);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 1. The base map is always empty, so this is the first entry.
            return putEntry(super.toMap(),INDEX,first);
        }
    }
    /**
     * Double-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     */
    public static class Tuple2<T1, T2> extends Tuple1<T1> {
        /**
         * map index
         */
        private static final int INDEX2 = Tuple1.INDEX + 1;
        /**
         * second element
         */
        private final T2 second;

        /**
         *         
         * @param a1 first
         * @param a2 second
         */
        protected Tuple2(T1 a1, T2 a2) {
            // The parent sets first before this level sets second. Constructors are protected, so
            // callers normally go through Tuple.of.
            super(a1);
            this.second = a2;
        }

        /**
         * @return the second
         */
        public T2 getSecond() {
            return second;
        }

        @Override
        public int hashCode(){
            // The parent's hash already includes first; second is passed along with it.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    second);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The instanceof test comes before the cast below. super.equals then compares first,
            // and second is compared only after both pass.
            return obj instanceof Tuple2
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple2<T1,T2>)obj).getSecond(),
                    second);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 2 (INDEX + 1), added after the parent's key 1.
            return putEntry(super.toMap(),INDEX2,second);
        }
    }
    /**
     * Tripple-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     */
    public static class Tuple3<T1, T2, T3> extends Tuple2<T1, T2> {
        /**
         * map index
         */
        private static final int INDEX3 = Tuple2.INDEX2 + 1;
        /**
         * third element
         */
        private final T3 third;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         */
        protected Tuple3(T1 a1, T2 a2, T3 a3) {
            // first and second are set through the parent chain before third.
            super(a1, a2);
            this.third = a3;
        }

        /**
         * @return the third
         */
        public T3 getThird() {
            return third;
        }

        @Override
        public int hashCode(){
            // Third step of the hash chain that starts at 0.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    third);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple3 check guards the cast. The first two elements are compared through super.
            return obj instanceof Tuple3
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple3<T1,T2,T3>)obj).getThird(),
                    third);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 3 (INDEX2 + 1).
            return putEntry(super.toMap(),INDEX3,third);
        }
    }
    /**
     * Quad-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     */
    public static class Tuple4<T1, T2, T3, T4> extends Tuple3<T1, T2, T3> {
        /**
         * map index
         */
        private static final int INDEX4 = Tuple3.INDEX3 + 1;
        /**
         * fourth element
         */
        private final T4 fourth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         */
        protected Tuple4(T1 a1, T2 a2, T3 a3, T4 a4) {
            // Elements one to three are set through the parent chain before fourth.
            super(a1, a2, a3);
            this.fourth = a4;
        }

        /**
         * @return the fourth
         */
        public T4 getFourth() {
            return fourth;
        }

        @Override
        public int hashCode(){
            // The chain so far is 0, first, second, third; fourth is passed in here.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    fourth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The argument must be a Tuple4 or a subclass of it; elements one to three are checked
            // through super.
            return obj instanceof Tuple4
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple4<T1,T2,T3,T4>)obj).getFourth(),
                    fourth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 4. Tuple.of(1, 2, 3, 4) prints as {1=1, 2=2, 3=3, 4=4}.
            return putEntry(super.toMap(),INDEX4,fourth);
        }
    }
    /**
     * Quint-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     */
    public static class Tuple5<T1, T2, T3, T4, T5> extends Tuple4<T1, T2, T3, T4> {
        /**
         * map index
         */
        private static final int INDEX5 = Tuple4.INDEX4 + 1;
        /**
         * fifth element
         */
        private final T5 fifth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         */
        protected Tuple5(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5) {
            super(a1, a2, a3, a4);
            this.fifth = a5;
        }

        /**
         * @return the fifth
         */
        public T5 getFifth() {
            return fifth;
        }

        @Override
        public int hashCode(){
            // Fifth step of the hash chain.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    fifth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple5 check guards the cast. The first four elements are compared through
            // super.
            return obj instanceof Tuple5
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple5<T1,T2,T3,T4,T5>)obj).getFifth(),
                    fifth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 5 (INDEX4 + 1).
            return putEntry(super.toMap(),INDEX5,fifth);
        }
    }
    /**
     * Sextuple-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     * @param <T6> type
     */
    public static class Tuple6<T1, T2, T3, T4, T5, T6> extends Tuple5<T1, T2, T3, T4, T5> {
        /**
         * map index
         */
        private static final int INDEX6 = Tuple5.INDEX5 + 1;
        /**
         * sixth element
         */
        private final T6 sixth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         * @param a6 sixth
         */
        protected Tuple6(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6) {
            super(a1, a2, a3, a4, a5);
            this.sixth = a6;
        }

        /**
         * @return the sixth
         */
        public T6 getSixth() {
            return sixth;
        }

        @Override
        public int hashCode(){
            // Sixth step of the hash chain.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    sixth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple6 check guards the cast. The first five elements are compared through
            // super.
            return obj instanceof Tuple6
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple6<T1,T2,T3,T4,T5,T6>)obj).getSixth(),
                    sixth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 6 (INDEX5 + 1).
            return putEntry(super.toMap(),INDEX6,sixth);
        }
    }
    /**
     * Septuple-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     * @param <T6> type
     * @param <T7> type
     */
    public static class Tuple7<T1, T2, T3, T4, T5, T6, T7> extends Tuple6<T1, T2, T3, T4, T5, T6> {
        /**
         * map index
         */
        private static final int INDEX7 = Tuple6.INDEX6 + 1;
        /**
         * seventh element
         */
        private final T7 seventh;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         * @param a6 sixth
         * @param a7 seventh
         */
        protected Tuple7(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7) {
            super(a1, a2, a3, a4, a5, a6);
            this.seventh = a7;
        }

        /**
         * @return the seventh
         */
        public T7 getSeventh() {
            return seventh;
        }

        @Override
        public int hashCode(){
            // Seventh step of the hash chain.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    seventh);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple7 check guards the cast. The first six elements are compared through super.
            return obj instanceof Tuple7
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple7<T1,T2,T3,T4,T5,T6,T7>)obj).getSeventh(),
                    seventh);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 7 (INDEX6 + 1).
            return putEntry(super.toMap(),INDEX7,seventh);
        }
    }
    /**
     * Octuple-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     * @param <T6> type
     * @param <T7> type
     * @param <T8> type
     */
    public static class Tuple8<T1, T2, T3, T4, T5, T6, T7, T8> extends Tuple7<T1, T2, T3, T4, T5, T6, T7> {
        /**
         * map index
         */
        private static final int INDEX8 = Tuple7.INDEX7 + 1;
        /**
         * eighth
         */
        private final T8 eighth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         * @param a6 sixth
         * @param a7 seventh
         * @param a8 eighth
         */
        protected Tuple8(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8) {
            super(a1, a2, a3, a4, a5, a6, a7);
            this.eighth = a8;
        }

        /**
         * @return eighth
         */
        public T8 getEighth() {
            return eighth;
        }

        @Override
        public int hashCode(){
            // Eighth step of the hash chain.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    eighth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple8 check guards the cast. The first seven elements are compared through
            // super.
            return obj instanceof Tuple8
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple8<T1,T2,T3,T4,T5,T6,T7,T8>)obj).getEighth(),
                    eighth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 8 (INDEX7 + 1).
            return putEntry(super.toMap(),INDEX8,eighth);
        }
    }
    /**
     * Nine-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     * @param <T6> type
     * @param <T7> type
     * @param <T8> type
     * @param <T9> type
     */
    public static class Tuple9<T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Tuple8<T1, T2, T3, T4, T5, T6, T7, T8> {
        /**
         * map index
         */
        private static final int INDEX9 = Tuple8.INDEX8 + 1;
        /**
         * ninth
         */
        private final T9 ninth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         * @param a6 sixth
         * @param a7 seventh
         * @param a8 eighth
         * @param a9 ninth
         */
        protected Tuple9(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8, T9 a9) {
            super(a1, a2, a3, a4, a5, a6, a7, a8);
            this.ninth = a9;
        }

        /**
         * @return ninth
         */
        public T9 getNinth() {
            return ninth;
        }

        @Override
        public int hashCode(){
            // Ninth step of the hash chain.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    ninth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple9 check guards the cast. The first eight elements are compared through
            // super.
            return obj instanceof Tuple9
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple9<T1,T2,T3,T4,T5,T6,T7,T8,T9>)obj).getNinth(),
                    ninth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 9 (INDEX8 + 1).
            return putEntry(super.toMap(),INDEX9,ninth);
        }
    }
    /**
     * Decuple-element tuple.
     *
     * @param <T1> type
     * @param <T2> type
     * @param <T3> type
     * @param <T4> type
     * @param <T5> type
     * @param <T6> type
     * @param <T7> type
     * @param <T8> type
     * @param <T9> type
     * @param <T10> type
     */
    public static class Tuple10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>
            extends Tuple9<T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        /**
         * map index
         */
        private static final int INDEX10 = Tuple9.INDEX9 + 1;
        /**
         * tenth element
         */
        private final T10 tenth;

        /**
         *
         * @param a1 first
         * @param a2 second
         * @param a3 third
         * @param a4 fourth
         * @param a5 fifth
         * @param a6 sixth
         * @param a7 seventh
         * @param a8 eighth
         * @param a9 ninth
         * @param a10 tenth
         */
        protected Tuple10(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8, T9 a9, T10 a10) {
            super(a1, a2, a3, a4, a5, a6, a7, a8, a9);
            this.tenth = a10;
        }

        /**
         * @return tenth
         */
        public T10 getTenth() {
            return tenth;
        }

        @Override
        public int hashCode(){
            // Last step of the hash chain; all ten elements contribute.
            return DeepObjects.hashAll(
                    super.hashCode(),
                    tenth);
        }
        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object obj){
            // The Tuple10 check guards the cast. The first nine elements are compared through
            // super.
            return obj instanceof Tuple10
                    && super.equals(obj)
                    && DeepObjects.deepEquals(
                    ((Tuple10<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10>)obj).getTenth(),
                    tenth);
        }
        @Override
        protected Map<Integer,Object> toMap(){
            // Key 10 (INDEX9 + 1), the highest key any tuple here uses.
            return putEntry(super.toMap(),INDEX10,tenth);
        }
    }

    /**
     * @param <T1>
     *            first
     * @param a1
     *            first
     * @return a tuple with a first
     */
    public static final <T1> Tuple1<T1> of(T1 a1) {
        // The number of arguments picks the TupleN returned. Null arguments are stored unchanged.
        return new Tuple1<T1>(a1);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param a1
     *            first
     * @param a2
     *            second
     * @return a tuple with a first, second
     */
    public static final <T1,T2> Tuple2<T1,T2> of(T1 a1, T2 a2) {
        return new Tuple2<T1,T2>(a1,a2);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @return a tuple with a first, second, and third
     */
    public static final <T1, T2, T3> Tuple3<T1, T2, T3> of(T1 a1, T2 a2, T3 a3) {
        return new Tuple3<T1, T2, T3>(a1, a2, a3);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @return a tuple with a first, second, third, and fourth
     */
    public static final <T1, T2, T3, T4> Tuple4<T1, T2, T3, T4> of(T1 a1,
            T2 a2, T3 a3, T4 a4) {
        return new Tuple4<T1, T2, T3, T4>(a1, a2, a3, a4);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @return a tuple with a first, second, third, fourth, and fifth
     */
    public static final <T1, T2, T3, T4, T5> Tuple5<T1, T2, T3, T4, T5> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5) {
        return new Tuple5<T1, T2, T3, T4, T5>(a1, a2, a3, a4, a5);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param <T6>
     *            sixth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @param a6
     *            sixth
     * @return a tuple with a first, second, third, fourth, fifth, and sixth
     */
    public static final <T1, T2, T3, T4, T5, T6> Tuple6<T1, T2, T3, T4, T5, T6> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6) {
        return new Tuple6<T1, T2, T3, T4, T5, T6>(a1, a2, a3, a4, a5, a6);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param <T6>
     *            sixth
     * @param <T7>
     *            seventh
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @param a6
     *            sixth
     * @param a7
     *            seventh
     * @return a tuple with a first, second, third, fourth, fifth, sixth, and
     *         seventh
     */
    public static final <T1, T2, T3, T4, T5, T6, T7> Tuple7<T1, T2, T3, T4, T5, T6, T7> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7) {
        return new Tuple7<T1, T2, T3, T4, T5, T6, T7>(a1, a2, a3, a4, a5, a6, a7);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param <T6>
     *            sixth
     * @param <T7>
     *            seventh
     * @param <T8>
     *            eighth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @param a6
     *            sixth
     * @param a7
     *            seventh
     * @param a8
     *            eighth
     *
     * @return a tuple with a first, second, third, fourth, fifth, sixth,
     *         seventh, and eighth
     */
    public static final <T1, T2, T3, T4, T5, T6, T7, T8> Tuple8<T1, T2, T3, T4, T5, T6, T7, T8> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8) {
        return new Tuple8<T1, T2, T3, T4, T5, T6, T7, T8>(a1, a2, a3, a4, a5,
                a6, a7, a8);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param <T6>
     *            sixth
     * @param <T7>
     *            seventh
     * @param <T8>
     *            eighth
     * @param <T9>
     *            ninth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @param a6
     *            sixth
     * @param a7
     *            seventh
     * @param a8
     *            eighth
     * @param a9
     *            ninth
     *
     * @return a tuple with a first, second, third, fourth, fifth, sixth,
     *         seventh, eighth, and ninth
     */
    public static final <T1, T2, T3, T4, T5, T6, T7, T8, T9> Tuple9<T1, T2, T3, T4, T5, T6, T7, T8, T9> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8, T9 a9) {
        return new Tuple9<T1, T2, T3, T4, T5, T6, T7, T8, T9>(a1, a2, a3, a4,
                a5, a6, a7, a8, a9);
    }
    /**
     * @param <T1>
     *            first
     * @param <T2>
     *            second
     * @param <T3>
     *            third
     * @param <T4>
     *            fourth
     * @param <T5>
     *            fifth
     * @param <T6>
     *            sixth
     * @param <T7>
     *            seventh
     * @param <T8>
     *            eighth
     * @param <T9>
     *            ninth
     * @param <T10>
     *            tenth
     * @param a1
     *            first
     * @param a2
     *            second
     * @param a3
     *            third
     * @param a4
     *            fourth
     * @param a5
     *            fifth
     * @param a6
     *            sixth
     * @param a7
     *            seventh
     * @param a8
     *            eighth
     * @param a9
     *            ninth
     * @param a10
     *            tenth
     *
     * @return a tuple with a first, second, third, fourth, fifth, sixth,
     *         seventh, eighth, ninth, and tenth
     */
    public static final <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Tuple10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> of(
            T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7, T8 a8, T9 a9,
            T10 a10) {
        // Ten is the largest arity this class offers.
        return new Tuple10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>(a1, a2, a3,
                a4, a5, a6, a7, a8, a9, a10);
    }
}
