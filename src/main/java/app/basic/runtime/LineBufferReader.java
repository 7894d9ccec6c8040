/*
 * Buffers characters from another Reader and serves them by char, by block, by line or by skip,
 * with mark and reset, all sharing one window buf[pos..count). Every reader refills through
 * fill(), which keeps marked chars while a mark is valid and treats a fill that adds nothing as
 * the end of input, recorded in eof for isEnd(). A \r that ends a line sets skipLF, so the next
 * read drops one \n after it and \r\n counts as one line end. readLine, read, skip, ready, mark,
 * reset and close hold the lock, which is the wrapped Reader; readBuffered, fill and isEnd do not
 * take it themselves.
 */
package app.basic.runtime;

import java.io.IOException;
import java.io.Reader;

public class LineBufferReader extends Reader
{
   /**
    * Null once close() has run; ensureOpen() then throws and isEnd() reports the end.
    */
   public Reader source;
   public char[] buf;
   public int pos;
   /**
    * -1 means no mark, -2 means fill() dropped the mark because pos had moved readAheadLimit or
    * more chars past it, and any other value is the buffer index of the mark.
    */
   public int markPos = -1;
   public int readAheadLimit = 0;
   /**
    * Set by readLine when a line ends in \r whose next char is not yet buffered; the next
    * readLine, read, readBuffered, skip or ready drops one \n found first and clears it.
    */
   public boolean skipLF = false;
   /**
    * Copy of skipLF taken by mark() and restored by reset(), so a pending \n skip replays.
    */
   public boolean markedSkipLF = false;
   public int lastChar;
   /**
    * buf[pos..count) holds the chars not yet read; pos >= count after fill() means no more input.
    */
   public int count;
   /**
    * Set when a read finds no more input; reset() clears it and isEnd() reports it.
    */
   public boolean eof;

   public LineBufferReader(Reader in, int size)
   {
      // Reader(Object) makes the wrapped reader the lock used by the synchronized blocks.
      super(in);
      if (size <= 0)
         throw new IllegalArgumentException("Buffer size <= 0");
      this.source = in;
      this.buf = new char[size];
      this.pos = 0;
      this.count = 0;
      this.eof = false;
   }

   /**
    * Copies at most the chars already buffered and refills only when the buffer is empty, so one
    * call waits for at most one fill; with 5 chars buffered and length 8 it returns 5. It returns
    * -1 at the end, also when the only char left was a skipped \n.
    */
   public final int readBuffered(char[] cbuf, int offset, int length) throws IOException
   {
      if (this.pos >= this.count)
         fill();
      if (this.pos >= this.count)
      {
         this.eof = true;
         return -1;
      }

      if (this.skipLF)
      {
         this.skipLF = false;
         if (this.buf[this.pos] == '\n')
         {
            ++this.pos;
            if (this.pos >= this.count)
               fill();
            if (this.pos >= this.count)
            {
               this.eof = true;
               return -1;
            }
         }
      }

      int n = Math.min(length, this.count - this.pos);
      System.arraycopy(this.buf, this.pos, cbuf, offset, n);
      this.pos += n;
      return n;
   }

   public String readLine(boolean ignoreLF) throws IOException
   {
      synchronized (this.lock)
      {
         ensureOpen();
         // A \n left over from a \r that ended the previous line is dropped, as is one leading \n
         // when the caller asks to ignore it.
         boolean omitLF = ignoreLF || this.skipLF;

         StringBuffer lineBuffer = null;

         while (true)
         {
            if (this.pos >= this.count)
               fill();
            if (this.pos >= this.count)
            {
               this.eof = true;
               if (lineBuffer != null && lineBuffer.length() > 0)
                  return lineBuffer.toString();
               return null;
            }
            // Tested only on the first pass, since omitLF is cleared below; later passes continue
            // a line that spans a refill.
            if (omitLF && this.buf[this.pos] == '\n')
               ++this.pos;
            this.skipLF = false;
            omitLF = false;
            boolean eol = false;
            char nextc = '\0';
            int startchar = this.pos;
            int i = this.pos;

            // The scan stops at the first \r or \n with eol set, or at count with eol false.
            while (true)
            {
               if (i < this.count)
               {
                  nextc = this.buf[i];
                  if (nextc != '\n' && nextc != '\r')
                  {
                     ++i;
                     continue;
                  }
                  eol = true;
               }
               break;
            }

            this.pos = i;
            if (eol)
            {
               String str;
               if (lineBuffer == null)
                  str = new String(this.buf, startchar, i - startchar);
               else
                  str = lineBuffer.append(this.buf, startchar, i - startchar).toString();

               // Steps past the line end; a \r also sets skipLF so a \n after it is not read as an
               // empty line.
               ++this.pos;
               if (nextc == '\r')
                  this.skipLF = true;

               // If the \n of a \r\n pair is already buffered it is consumed now; otherwise skipLF
               // stays set for the next read.
               if (this.pos < this.count && this.skipLF)
               {
                  if (this.buf[this.pos] == '\n')
                  {
                     this.skipLF = false;
                     ++this.pos;
                  }
               }
               return str;
            }

            // No line end in this buffer: keep the partial line and refill, which overwrites buf
            // when there is no mark.
            if (lineBuffer == null)
               lineBuffer = new StringBuffer(80);
            lineBuffer.append(this.buf, startchar, i - startchar);
         }
      }
   }

   public boolean isEnd()
   {
      if (this.source == null)
         return true;
      // The end of input is only seen by reading on, once the buffer is used up; on live input
      // this waits for the next char, so reads never wait for more than they return.
      if (!this.eof && this.pos >= this.count)
         try { fill(); } catch (IOException e) { return true; }
      if (this.pos >= this.count)
         this.eof = true;
      return this.eof;
   }

   public final void ensureOpen()
   {
      // sneakyThrow lets this throw an IOException although the method declares none.
      if (this.source == null)
         throw sneakyThrow(new IOException("Stream closed"));
   }

   // Refills the buffer, keeping the marked characters while the mark is valid
   public final void fill() throws IOException
   {
      int destination;
      if (this.markPos <= -1)
      {
         destination = 0;
      }
      else
      {
         // Marked chars are kept only while fewer than readAheadLimit have been read past the
         // mark.
         int delta = this.pos - this.markPos;
         if (delta >= this.readAheadLimit)
         {
            this.markPos = -2;
            this.readAheadLimit = 0;
            destination = 0;
         }
         else
         {
            char ncb[];
            // For example, buf of 8, markPos 5, pos 8 and limit 10 give delta 3; a buffer of 10
            // replaces buf, chars 5..7 move to 0..2, and the read below fills 3..9.
            if (this.readAheadLimit <= this.buf.length)
            {
               System.arraycopy(this.buf, this.markPos, this.buf, 0, delta);
               ncb = this.buf;
            }
            else
            {
               ncb = new char[this.readAheadLimit];
               System.arraycopy(this.buf, this.markPos, ncb, 0, delta);
               this.buf = ncb;
            }
            this.markPos = 0;
            // The mark now sits at 0 and reading resumes right after the kept chars.
            this.pos = destination = this.count = delta;
         }
      }

      int n;
      // Reads again while the source returns 0, so a refill only comes back with data or -1.
      do
      {
         n = this.source.read(this.buf, destination, this.buf.length - destination);
      }
      while (n == 0);

      // On -1, pos and count stay as they are, so pos >= count and callers take it as the end of
      // input.
      if (n > 0)
      {
         this.count = n + destination;
         this.pos = destination;
      }

   }

   public void close() throws IOException
   {
      synchronized (this.lock)
      {
         if (this.source == null)
            return;
         this.source.close();
         this.source = null;
         this.buf = null;
      }
   }

   public void mark(int readAheadLimit)
   {
      if (readAheadLimit < 0)
         throw new IllegalArgumentException("Read-ahead limit < 0");
      synchronized (this.lock)
      {
         ensureOpen();
         this.readAheadLimit = readAheadLimit;
         this.markPos = this.pos;
         this.markedSkipLF = this.skipLF;
      }
   }

   public boolean markSupported()
   {
      return true;
   }

   public int read() throws IOException
   {
      synchronized (this.lock)
      {
         ensureOpen();

         while (true)
         {
            if (this.pos >= this.count)
            {
               fill();
               if (this.pos >= this.count)
               {
                  this.eof = true;
                  return -1;
               }
            }
            if (this.skipLF)
            {
               this.skipLF = false;
               if (this.buf[this.pos] == '\n')
               {
                  ++this.pos;
                  continue;
               }
            }
            break;
         }

         this.lastChar = this.buf[this.pos++];
         return this.lastChar;
      }
   }

   public int read(char[] cbuf, int offset, int length) throws IOException
   {
      synchronized (this.lock)
      {
         ensureOpen();
         if (offset < 0 || offset > cbuf.length || length < 0 || offset + length > cbuf.length || offset + length < 0)
            throw new IndexOutOfBoundsException();

         if (length == 0)
            return 0;

         int n = readBuffered(cbuf, offset, length);

         if (n <= 0)
            return n;

         // After the first chunk, more is read only while the source reports ready, so the call
         // does not wait to fill length.
         while (n < length && this.source.ready())
         {
            int n1 = readBuffered(cbuf, offset + n, length - n);
            if (n1 <= 0)
               break;
            n += n1;
         }
         return n;
      }
   }

   public boolean ready() throws IOException
   {
      synchronized (this.lock)
      {
         ensureOpen();

         if (this.skipLF)
         {
            // A pending \n skip is settled only from data available without waiting; if nothing is
            // buffered, skipLF stays set.
            if (this.pos >= this.count && this.source.ready())
               fill();
            if (this.pos < this.count)
            {
               if (this.buf[this.pos] == '\n')
                  ++this.pos;
               this.skipLF = false;
            }
         }
         return this.pos < this.count || this.source.ready();
      }
   }

   public void reset()
   {
      synchronized (this.lock)
      {
         ensureOpen();
         // markPos -2 means fill() dropped the mark, -1 that mark() was never called.
         if (this.markPos < 0)
            throw sneakyThrow(new IOException((this.markPos == -2) ? "Mark invalid" : "Stream not marked"));
         this.pos = this.markPos;
         // The marked chars are there to read again, even after the end of input was seen.
         this.eof = false;
         this.skipLF = this.markedSkipLF;
      }
   }

   public long skip(long n) throws IOException
   {
      if (n < 0L)
         throw new IllegalArgumentException("skip value is negative");
      synchronized (this.lock)
      {
         ensureOpen();
         long r = n;
         while (true)
         {
            if (r <= 0L)
               break;
            if (this.pos >= this.count)
               fill();
            if (this.pos >= this.count)
            {
               this.eof = true;
               break;
            }
            // A \n skipped here is not counted in the returned total.
            if (this.skipLF)
            {
               this.skipLF = false;
               if (this.buf[this.pos] == '\n')
                  ++this.pos;
            }
            // Example: 3 chars buffered and n of 5 move pos to count, leave r at 2 and refill; if
            // input ends there, 3 is returned.
            long d = this.count - this.pos;
            if (r <= d)
            {
               this.pos = (int) (this.pos + r);
               r = 0L;
               break;
            }
            r -= d;
            this.pos = this.count;
         }
         return n - r;
      }
   }

   // Throws a checked exception from a method that does not declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
