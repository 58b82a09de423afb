/*
 * Encodes bytes into line-wrapped yEnc text and decodes such text back into bytes. decode splits
 * its input with splitLines, then walks the lines in order: it parses header, part and trailer
 * lines into the fields that the getters later read, decodes data lines into an array sized from
 * the header or part, and at the end checks the trailer's CRC-32 values. encode writes a header
 * line, then the escaped and wrapped data, then a trailer with the byte count and the CRC-32. Both
 * methods branch on TimedSocket.mode, and both take their message and header text from the table
 * that the static initializer builds.
 */
package com.elrorio.inet.util;

import java.util.Vector;
import java.util.zip.CRC32;

public class YEnc implements Codec {
   /**
    * Holds the header parsed by the last decode call. The getters read from it, so they are
    * meaningful only after a decode that saw a header line.
    */
   private YEncHeader header;
   private YEncTrailer trailer;
   /**
    * Set only when the decoded text contains a part line. It changes how the output is sized and
    * which CRC is checked.
    */
   private YEncPart part;
   /**
    * Counts output characters per data line in encode. An escaped byte uses two of them.
    */
   private int maxLineLength = 128;
   /**
    * Holds the texts that the static initializer builds. Entry 0 is the default file name, entries
    * 1 to 4 are decode error messages, and entries 5 to 10 are pieces of encode's header and
    * trailer lines.
    */
   private static final String[] decodedStrings;

   public YEnc() {
   }

   public YEnc(int maxLineLength) {
      this.maxLineLength = maxLineLength;
   }

   /**
    * The result array has a fixed size, chosen from the declared size. Bytes are written into it
    * in order, and the whole array is returned even when fewer bytes were decoded.
    */
   public byte[] decode(char[] chars) throws Exception {
      int flag = TimedSocket.mode;
      this.header = null;
      this.trailer = null;
      this.part = null;
      byte[] b = new byte[chars.length];
      byte[] answer = new byte[0];
      int index = 0;
      int size = 0;
      CRC32 crc32 = new CRC32();
      CRC32 pcrc = new CRC32();
      // Splitting happens first, so every header, part and trailer test below sees one whole line
      // without its line terminators.
      Vector lines = this.splitLines(chars);
      this.header = null;
      this.trailer = null;
      this.part = null;
      int i = 0;

      // Each time round, this loop re-reads the line index. The unlabeled break after ++i exits
      // only the inner loop, so it moves on to the next line. Once every line is consumed, control
      // falls through to the CRC checks.
      while (true) {
         int current = i;
         int limit = lines.size();

         lineLoop:
         while (true) {
            YEnc codec;
            checks: {
               int result;
               crcCheck: {
                  if (current < limit) {
                     char[] line = (char[])lines.get(i);
                     result = YEncUtil.isHeader(line) ? 1 : 0;
                     if (flag != 0) {
                        break crcCheck;
                     }

                     lineDone: {
                        if (flag == 0) {
                           if (result != 0) {
                              this.header = new YEncHeader();
                              this.header.parseHeader(line);
                              // The declared size is clamped to the input length, because decoding
                              // never yields more bytes than input characters. For example, a
                              // header size of 5000 with 1200 input characters gives 1200.
                              answer = new byte[boundedSize(this.header.getSize(), chars.length)];
                              if (flag == 0) {
                                 break lineDone;
                              }
                           }

                           result = YEncUtil.isTrailer(line) ? 1 : 0;
                        }

                        if (flag == 0) {
                           if (result != 0) {
                              this.trailer = new YEncTrailer();
                              this.trailer.parseTrailer(line);
                              if (flag == 0) {
                                 break lineDone;
                              }
                           }

                           result = YEncUtil.isPart(line) ? 1 : 0;
                        }

                        if (result != 0) {
                           this.part = new YEncPart();
                           this.part.parsePart(line);
                           // A part spans begin to end inclusive, hence the +1. For example, begin
                           // 1 and end 100 gives 100 bytes. This replaces any array allocated from
                           // the header.
                           answer = new byte[boundedSize(this.part.getEnd() - this.part.getBegin() + 1L, chars.length)];
                           if (flag == 0) {
                              break lineDone;
                           }
                        }

                        YEnc self = this;
                        if (flag == 0) {
                           if (self.header == null) {
                              // Lines seen before any header are ignored rather than decoded.
                              break lineDone;
                           }

                           self = this;
                        }

                        // data lines are decoded only after a header and before the trailer
                        if (self.trailer == null) {
                           int j = 0;

                           do {
                              if (j >= line.length) {
                                 break;
                              }

                              current = line[j];
                              if (flag == 0) {
                                 limit = '=';
                                 if (flag != 0) {
                                    continue lineLoop;
                                 }

                                 // The '=' introduces an escape. The next character is shifted
                                 // down by 64 and stored back into the line before the normal
                                 // decoding. A line that ends in '=' has nothing to unescape, so
                                 // it is rejected.
                                 if (current == limit) {
                                    if (j == line.length - 1) {
                                       throw new Exception(decodedStrings[3]);
                                    }

                                    ++j;
                                    line[j] = (char)((line[j] - 64) % 255);
                                 }

                                 current = YEncUtil.yDecode(line[j]);
                              }

                              int value = current;
                              // This rejects data longer than the declared (or clamped) size
                              // instead of indexing past the array.
                              if (index >= answer.length) {
                                 throw new Exception("Decoded data exceeds declared size");
                              }

                              answer[index++] = (byte)value;
                              // Both checksums receive the same bytes, so the whole-file and part
                              // comparisons below use identical sums.
                              crc32.update(value);
                              pcrc.update(value);
                              ++size;
                              ++j;
                           } while (flag == 0);
                        }
                     }

                     ++i;
                     if (flag == 0) {
                        break;
                     }
                  }

                  codec = this;
                  if (flag != 0) {
                     break checks;
                  }

                  // Without a trailer, no CRC can be checked, so only the header test remains.
                  if (codec.trailer == null) {
                     codec = this;
                     break checks;
                  }

                  // a part's trailer carries the CRC of the whole file: only the part CRC is checked
                  long expected = this.part != null ? -1L : this.trailer.getCRC();
                  result = expected < -1L ? -1 : (expected == -1L ? 0 : 1);
               }

               crcDone: {
                  if (flag == 0) {
                     // a CRC of -1 means the trailer carried no checksum
                     if (result != 0) {
                        // The trailer's CRC must equal the running CRC-32 of every decoded byte,
                        // or decode fails.
                        long expected = this.trailer.getCRC();
                        long actual = crc32.getValue();
                        result = expected < actual ? -1 : (expected == actual ? 0 : 1);
                        if (flag != 0) {
                           break crcDone;
                        }

                        if (result != 0) {
                           throw new Exception(decodedStrings[2]);
                        }
                     }

                     codec = this;
                     if (flag != 0) {
                        break checks;
                     }

                     // The part CRC is compared the same way, and the same sentinel of -1 means no
                     // value.
                     long expected = codec.trailer.getPCRC();
                     result = expected < -1L ? -1 : (expected == -1L ? 0 : 1);
                  }
               }

               if (result != 0) {
                  codec = this;
                  if (flag == 0) {
                     if (codec.trailer.getPCRC() != pcrc.getValue()) {
                        throw new Exception(decodedStrings[4]);
                     }

                     codec = this;
                  }
               } else {
                  codec = this;
               }
            }

            if (flag == 0) {
               // Input with no header line at all is an error, even when it contains data or a
               // trailer.
               if (codec.header == null) {
                  throw new Exception(decodedStrings[1]);
               }

               codec = this;
            }

            return answer;
         }
      }
   }

   /**
    * Clamps a declared size into the range 0 to limit. This turns a negative size into an empty
    * array and keeps an overly large value below the input length.
    */
   private static int boundedSize(long size, int limit) {
      return (int)Math.max(0L, Math.min(size, limit));
   }

   /**
    * Uses the default file name from the table.
    */
   public char[] encode(byte[] b) {
      return this.encode(b, decodedStrings[0]);
   }

   /**
    * Builds the whole encoded text in a single buffer. A null or empty file name is replaced by
    * the default before the header line is written.
    */
   public char[] encode(byte[] b, String fileName) {
      int flag = TimedSocket.mode;
      CRC32 crc32 = new CRC32();
      CRC32 pcrc = new CRC32();
      StringBuffer buffer = new StringBuffer();
      String name = fileName;
      int length;
      prefix: {
         if (flag == 0) {
            if (name != null) {
               length = fileName.length();
               if (flag != 0) {
                  break prefix;
               }

               if (length == 0) {
                  name = decodedStrings[0];
                  fileName = name;
               }
            } else {
               name = decodedStrings[0];
               fileName = name;
            }
         } else {
            fileName = name;
         }

         // The header line combines fixed table text with the line length, the input byte count
         // and the file name.
         buffer.append(decodedStrings[8] + this.maxLineLength + decodedStrings[7] + b.length + decodedStrings[10] + fileName + decodedStrings[9]);
         length = 0;
      }

      int position = length;
      int i = 0;
      int escape;

      while(true) {
         if (i < b.length) {
            crc32.update(b[i]);
            // The byte is cast straight to char, so negative bytes are sign-extended before
            // encoding.
            char x = YEncUtil.yEncode((char)b[i]);
            written: {
               if (flag == 0) {
                  // The escape decision depends on the column as well as the character, so
                  // position must be updated on every path below.
                  escape = YEncUtil.yShouldEscape(x, position, this.maxLineLength) ? 1 : 0;
                  if (flag != 0) {
                     break;
                  }

                  if (escape == 0) {
                     buffer.append(x);
                     break written;
                  }

                  buffer.append("");
                  buffer.append(YEncUtil.yEscape(x));
                  // An escaped character takes two columns, so position advances once here and
                  // once more after the block.
                  ++position;
               }

               if (flag != 0) {
                  buffer.append(x);
               }
            }

            ++position;
            if (flag == 0) {
               // wrap the output once the line is full
               if (position >= this.maxLineLength) {
                  position = 0;
                  buffer.append(decodedStrings[9]);
               }

               ++i;
            }

            if (flag == 0) {
               continue;
            }
         }

         // This ends the last data line before the trailer. A full last line therefore ends up
         // followed by an empty line.
         buffer.append(decodedStrings[9]);
         buffer.append(decodedStrings[5] + b.length + decodedStrings[6] + Long.toHexString(crc32.getValue()));
         // The escape variable is reused here to hold the final text length, which sizes the
         // returned array.
         escape = buffer.length();
         break;
      }

      char[] c = new char[escape];
      buffer.getChars(0, buffer.length(), c, 0);
      return c;
   }

   /**
    * Returns one char array per line with the line terminators removed. For example, "ab\r\ncd"
    * gives "ab" and "cd", and "\n\n" gives two empty arrays.
    */
   private Vector splitLines(char[] chars) {
      int flag = TimedSocket.mode;
      // This buffer collects the current line and is reused after each newline. Only copies of it
      // are stored.
      char[] line = new char[1024];
      Vector lines = new Vector();
      int lineCount = 0;
      int counter = 0;
      int i = 0;

      while (i < chars.length) {
         int current = chars[i];
         int limit = '\r';
         next: {
            if (flag == 0) {
               // carriage returns are skipped
               if (current == limit) {
                  break next;
               }

               current = chars[i];
               limit = '\n';
            }

            store: {
               if (flag == 0) {
                  if (current == limit) {
                     // The line is copied out at its exact length, so the shared buffer can be
                     // overwritten by the next line.
                     char[] copy = new char[counter];
                     int j = 0;

                     while (true) {
                        if (j < counter) {
                           copy[j] = line[j];
                           ++j;
                           if (flag == 0) {
                              if (flag == 0) {
                                 continue;
                              }

                              ++lineCount;
                              lines.add(copy);
                              counter = 0;
                           }
                        } else {
                           ++lineCount;
                           lines.add(copy);
                           counter = 0;
                        }

                        if (flag != 0) {
                           break;
                        }

                        break next;
                     }
                  }

                  current = counter;
                  if (flag != 0) {
                     break store;
                  }

                  limit = line.length;
               }

               if (current < limit) {
                  line[counter++] = chars[i];
                  if (flag == 0) {
                     break next;
                  }
               }

               // a full buffer is grown so that a long line stays whole
               line = java.util.Arrays.copyOf(line, line.length * 2);
               // After the buffer is doubled, the character goes at counter. The new counter is
               // carried out through current.
               line[counter] = chars[i];
               current = counter + 1;
            }

            counter = current;
         }

         ++i;
         if (flag != 0) {
            break;
         }
      }

      // Trailing text without a final newline still becomes the last line.
      if (counter > 0) {
         lines.add(java.util.Arrays.copyOf(line, counter));
      }
      return lines;
   }

   public int getMaxLineLength() {
      return this.maxLineLength;
   }

   public void setMaxLineLength(int maxLineLength) {
      this.maxLineLength = maxLineLength;
   }

   /**
    * Requires that the last decode parsed a part line, because part is null otherwise.
    */
   public long getBegin() {
      return this.part.getBegin();
   }

   public long getEnd() {
      return this.part.getEnd();
   }

   /**
    * Returns the header's line value, not a measured line length.
    */
   public long getLineLength() {
      return this.header.getLines();
   }

   public String getFileName() {
      return this.header.getFileName();
   }

   /**
    * Returns the size declared in the header, which can differ from the number of bytes decode
    * produced.
    */
   public long getSize() {
      return this.header.getSize();
   }

   static {
      // Each entry is XORed character by character with a key that cycles through five values by
      // position. The result is then interned and stored as decodedStrings.
      String[] list = new String[]{"", "", "", "", "", "", "", "", "", "", ""};

      for(int m = 0; m < list.length; ++m) {
         char[] chars = list[m].toCharArray();

         for(int ix = 0; ix < chars.length; ++ix) {
            int key;
            switch (ix % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 55;
                  break;
               case 2:
                  key = 66;
                  break;
               case 3:
                  key = 100;
                  break;
               default:
                  key = 126;
                  break;
            }

            chars[ix] = (char)(chars[ix] ^ key);
         }

         list[m] = new String(chars).intern();
      }

      decodedStrings = list;
   }
}
