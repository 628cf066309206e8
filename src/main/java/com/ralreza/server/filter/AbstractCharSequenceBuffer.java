/*
 * Holds a bounded run of characters behind the CharSequence interface, with six storage strategies
 * chosen by the Type enum and built through the static create factory. Callers clear the buffer,
 * append slices of char arrays, then call flip before reading with length, charAt, subSequence or
 * toString. Only two variants depend on flip: the snapshot variant shows appended text only once
 * flipped, and the CharBuffer variant reads nothing until flip switches it to read mode. The other
 * variants read their storage directly. Capacity is checked once in the shared constructor and
 * passed to each variant's storage.
 */
package com.ralreza.server.filter;

import com.ralreza.util.BoundedDeque;
import com.ralreza.util.CharRingBuffer;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

abstract public class AbstractCharSequenceBuffer implements CharSequence
{
   /**
    * Enum defining the supported buffer types.
    */
   public static enum Type
   {
      STRING(false),
      STRING_BUILDER(false),
      CHAR_BUFFER(false),
      CIRCULAR_BUFFER(true),
      CIRCULAR_CHAR_BUFFER(true),
      ARRAY(false);

      /**
       * True only for CIRCULAR_BUFFER and CIRCULAR_CHAR_BUFFER, whose storage is a bounded ring;
       * StreamCharSequence checks it to decide whether to clear a buffer before an append that
       * would pass capacity.
       */
      private final boolean _isCircular;

      private Type(final boolean isCircular)
      {
         this._isCircular = isCircular;
      }

      public final boolean isCircular()
      {
         return this._isCircular;
      }
   }


   private final Type type;
   /**
    * Fixed at construction; for the StringBuilder-based variants it only sizes the initial
    * builder, while the CharBuffer and array variants cannot hold more.
    */
   private final int capacity;

   protected AbstractCharSequenceBuffer(final Type type, final int capacity)
   {
      // Zero and negative capacities are refused, so StreamCharSequence clamps an empty stream's
      // length to 1 before passing it here.
      if (capacity <= 0)
      {
         throw new IllegalArgumentException("capacity (" + capacity + ") must be greater than 0");
      }

      this.type = type;
      this.capacity = capacity;
   }

   public final Type getType()
   {
      return this.type;
   }

   public final boolean isCircular()
   {
      return this.type.isCircular();
   }

   /**
    * Gets the capacity of this buffer.
    *
    * @return The capacity.
    */
   public final int getCapacity()
   {
      return this.capacity;
   }

   /**
    * Clears the buffer of all characters.
    */
   public abstract void clear();

   public abstract void append(final char[] source, final int start, final int len);

   /**
    * Makes appended text readable; it does nothing in four variants and is required between
    * appends and reads in the snapshot and CharBuffer variants.
    */
   public abstract void flip();

   @Override
   public abstract String toString();

   public static final AbstractCharSequenceBuffer create(final Type type, final int capacity)
   {
      final AbstractCharSequenceBuffer buffer;
      // A null type makes the switch throw NullPointerException; the default branch is reached
      // only by a constant with no case here.
      switch (type)
      {
         case STRING:
            buffer = new SnapshotStringBuffer(capacity);
            break;
         case STRING_BUILDER:
            buffer = new StringBuilderBuffer(capacity);
            break;
         case CHAR_BUFFER:
            buffer = new CharBufferBuffer(capacity);
            break;
         case CIRCULAR_BUFFER:
            buffer = new CircularListBuffer(capacity);
            break;
         case CIRCULAR_CHAR_BUFFER:
            buffer = new CircularCharBuffer(capacity);
            break;
         case ARRAY:
            buffer = new ArrayCharBuffer(capacity);
            break;
         default:
            throw new IllegalArgumentException("Unsupported type: " + type);
      }

      return buffer;
   }

   /**
    * Reads come from an immutable String snapshot while appends go to a separate builder, so text
    * appended since the last flip stays invisible to length, charAt and toString until flip is
    * called.
    */
   private static final class SnapshotStringBuffer extends AbstractCharSequenceBuffer
   {
      /**
       * Null whenever no appends are pending; created on the first append after a clear or flip.
       */
      private StringBuilder builder;
      private String snapshot;

      public SnapshotStringBuffer(final int capacity)
      {
         super(Type.STRING, capacity);
         clear();
      }

      @Override
      public final void clear()
      {
         this.builder = null;
         this.snapshot = "";
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         // Seeding the new builder with the current snapshot makes appends after a flip extend the
         // text instead of replacing it: snapshot "ab", append "cd", then flip gives "abcd".
         if (this.builder == null)
         {
            this.builder = new StringBuilder(this.getCapacity());
            this.builder.append(this.snapshot);
         }
         this.builder.append(source, start, len);
      }

      @Override
      public final void flip()
      {
         // Flipping with no pending appends empties the snapshot rather than keeping the previous
         // text.
         this.snapshot = this.builder == null ? "" : this.builder.toString();
         this.builder = null;
      }

      @Override
      public final int length()
      {
         return this.snapshot.length();
      }

      @Override
      public final char charAt(final int index)
      {
         return this.snapshot.charAt(index);
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         return this.snapshot.subSequence(start, end);
      }

      @Nonnull
      @Override
      public final String toString()
      {
         return this.snapshot;
      }
   }

   /**
    * Reads the live builder, so appended text is visible at once and flip does nothing; the
    * builder grows past the capacity when more is appended.
    */
   private static final class StringBuilderBuffer extends AbstractCharSequenceBuffer
   {
      private StringBuilder builder;

      public StringBuilderBuffer(final int capacity)
      {
         super(Type.STRING_BUILDER, capacity);
         clear();
      }

      @Override
      public final void clear()
      {
         this.builder = new StringBuilder(this.getCapacity());
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         this.builder.append(source, start, len);
      }

      @Override
      public final void flip()
      {
      }

      @Override
      public final int length()
      {
         return this.builder.length();
      }

      @Override
      public final char charAt(final int index)
      {
         return this.builder.charAt(index);
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         return this.builder.subSequence(start, end);
      }

      @Override
      public final String toString()
      {
         return this.builder.toString();
      }
   }

   /**
    * Wraps a heap CharBuffer of exactly capacity chars; reads go through CharBuffer's CharSequence
    * view, which spans position to limit, so flip is required before reading.
    */
   private static final class CharBufferBuffer extends AbstractCharSequenceBuffer
   {
      private final CharBuffer buffer;
      private int position;

      public CharBufferBuffer(final int capacity)
      {
         super(Type.CHAR_BUFFER, capacity);
         this.buffer = CharBuffer.allocate(capacity);
         clear();
      }

      @Override
      public final void clear()
      {
         this.buffer.clear();
         this.position = 0;
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         // Restores the write offset and widens the limit just enough for this slice. After 3
         // chars are appended and flipped, a 2-char append sets position 3 and limit 5 and ends at
         // position 5. A limit above capacity makes CharBuffer throw IllegalArgumentException.
         this.buffer.position(this.position);
         this.buffer.limit(position + len);
         this.buffer.put(source, start, len);
         this.position = this.buffer.position();
      }

      @Override
      public final void flip()
      {
         // Sets limit to the written end and position to 0, so the readable window is every char
         // appended since clear.
         this.buffer.flip();
      }

      @Override
      public final int length()
      {
         // Counts the chars between position and limit; right after an append this is 0, because
         // the limit equals the write position.
         return this.buffer.length();
      }

      @Override
      public final char charAt(final int index)
      {
         return this.buffer.charAt(index);
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         return this.buffer.subSequence(start, end);
      }

      @Override
      public final String toString()
      {
         return this.buffer.toString();
      }
   }

   /**
    * Stores each char boxed in a BoundedDeque of the given capacity; reads index the deque
    * directly, so flip does nothing.
    */
   private static final class CircularListBuffer extends AbstractCharSequenceBuffer
   {
      private final BoundedDeque<Character> ring;

      public CircularListBuffer(final int capacity)
      {
         super(Type.CIRCULAR_BUFFER, capacity);
         this.ring = new BoundedDeque<Character>(capacity);
         clear();
      }

      @Override
      public final void clear()
      {
         this.ring.clear();
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         final List<Character> chars = new ArrayList<Character>(len);
         for (int i = start; i < start + len; i++)
         {
            chars.add(source[i]);
         }
         this.ring.addAll(chars);
      }

      @Override
      public final void flip()
      {
      }

      @Override
      public final int length()
      {
         return this.ring.size();
      }

      @Override
      public final char charAt(final int index)
      {
         return this.ring.get(index);
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         // Copies the requested range into a new String, so the result does not change with later
         // appends.
         final StringBuilder builder = new StringBuilder(end - start);
         for (final Character ch : this.ring.subList(start, end))
         {
            builder.append(ch.charValue());
         }

         return builder.toString();
      }

      @Override
      public final String toString()
      {
         return this.subSequence(0, this.length()).toString();
      }
   }

   /**
    * Delegates every operation to a CharRingBuffer of the given capacity; flip does nothing.
    */
   private static final class CircularCharBuffer extends AbstractCharSequenceBuffer
   {
      private final CharRingBuffer circularBuffer;

      public CircularCharBuffer(final int capacity)
      {
         super(Type.CIRCULAR_CHAR_BUFFER, capacity);
         this.circularBuffer = new CharRingBuffer(capacity);
         clear();
      }

      @Override
      public final void clear()
      {
         this.circularBuffer.clear();
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         this.circularBuffer.append(source, start, len);
      }

      @Override
      public final void flip()
      {
      }

      @Override
      public final int length()
      {
         return this.circularBuffer.length();
      }

      @Override
      public final char charAt(final int index)
      {
         return this.circularBuffer.charAt(index);
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         return this.circularBuffer.subSequence(start, end);
      }

      @Override
      public final String toString()
      {
         return this.circularBuffer.toString();
      }
   }

   /**
    * A plain fixed array with a fill count; appends are visible at once and flip does nothing.
    */
   private static final class ArrayCharBuffer extends AbstractCharSequenceBuffer
   {
      private final char[] chars;
      private int length;

      public ArrayCharBuffer(final int capacity)
      {
         super(Type.ARRAY, capacity);
         this.chars = new char[capacity];
         clear();
      }

      @Override
      public final void clear()
      {
         this.length = 0;
      }

      @Override
      public final void append(final char[] source, final int start, final int len)
      {
         // An append that would run past the array end makes System.arraycopy throw
         // IndexOutOfBoundsException and leaves length unchanged.
         System.arraycopy(source, start, this.chars, this.length, len);
         this.length += len;
      }

      @Override
      public final void flip()
      {
      }

      @Override
      public final int length()
      {
         return this.length;
      }

      @Override
      public final char charAt(final int index)
      {
         return this.chars[index];
      }

      @Override
      public final CharSequence subSequence(final int start, final int end)
      {
         // Returns a CharBuffer view over the array, not a copy, so a later clear and append
         // changes the chars it shows.
         return CharBuffer.wrap(this.chars, start, end - start);
      }

      @Override
      public final String toString()
      {
         return new String(this.chars, 0, this.length);
      }
   }
}
