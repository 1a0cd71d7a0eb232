// Stand-in for the flow engine's side of the COSS protocol (not the engine): packet, record and
// TLV framing, big-endian, as the web application's coss.io classes read and write it.
package com.lanvovel.nf2sl.stubs.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Coss {

    static final int MAGIC = 0xC5F9;
    private static final int SECTION = 0x8000;

    private Coss() {
    }

    static Tlv find(List<Tlv> tlvs, int type) {
        return tlvs.stream().filter(t -> t.type() == type).findFirst().orElse(null);
    }

    /** A TLV: a leaf with a raw value, or a section (children not null). */
    record Tlv(int type, byte[] value, List<Tlv> children) {

        static Tlv leaf(int type, byte[] value) {
            return new Tlv(type, value, null);
        }

        static Tlv section(int type, List<Tlv> children) {
            return new Tlv(type, null, children);
        }

        static Tlv string(int type, String s) {
            return leaf(type, (s + '\0').getBytes(StandardCharsets.US_ASCII));
        }

        static Tlv int32(int type, int v) {
            return leaf(type, ByteBuffer.allocate(4).putInt(v).array());
        }

        static Tlv int64(int type, long v) {
            return leaf(type, ByteBuffer.allocate(8).putLong(v).array());
        }

        static Tlv uint16(int type, int v) {
            return leaf(type, ByteBuffer.allocate(2).putShort((short) v).array());
        }

        static Tlv uint16List(int type, List<Integer> list) {
            ByteBuffer b = ByteBuffer.allocate(list.size() * 2);
            list.forEach(v -> b.putShort(v.shortValue()));
            return leaf(type, b.array());
        }

        long size() {
            long n = 6;
            if (children == null) {
                return n + value.length;
            }
            for (Tlv c : children) {
                n += c.size();
            }
            return n;
        }

        Tlv child(int childType) {
            return children == null ? null : find(children, childType);
        }

        String text() {
            int n = value.length;
            while (n > 0 && value[n - 1] == 0) {
                n--;
            }
            return new String(value, 0, n, StandardCharsets.US_ASCII);
        }

        int int32() {
            return ByteBuffer.wrap(value).getInt();
        }

        int uint16() {
            return ByteBuffer.wrap(value).getShort() & 0xFFFF;
        }

        List<Integer> uint16List() {
            List<Integer> list = new ArrayList<>();
            ByteBuffer b = ByteBuffer.wrap(value);
            while (b.remaining() >= 2) {
                list.add(b.getShort() & 0xFFFF);
            }
            return list;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeShort(children == null ? type : type | SECTION);
            out.writeInt((int) size());
            if (children == null) {
                out.write(value);
            } else {
                for (Tlv c : children) {
                    c.write(out);
                }
            }
        }

        static List<Tlv> readAll(DataInputStream in, long length) throws IOException {
            List<Tlv> list = new ArrayList<>();
            while (length > 0) {
                int type = in.readUnsignedShort();
                long size = in.readInt() & 0xFFFFFFFFL;
                if (size < 6 || size > length) {
                    throw new IOException("Wrong TLV " + type + " size: " + size);
                }
                if ((type & SECTION) != 0) {
                    list.add(section(type & ~SECTION, readAll(in, size - 6)));
                } else {
                    byte[] v = new byte[(int) (size - 6)];
                    in.readFully(v);
                    list.add(leaf(type, v));
                }
                length -= size;
            }
            return list;
        }
    }

    record Rec(int type, List<Tlv> tlvs) {
    }

    /** sender and receiver are the cookies in the order they stand in the header. */
    record Packet(int sender, int receiver, List<Rec> records) {

        Rec record(int type) {
            return records.stream().filter(r -> r.type == type).findFirst().orElse(null);
        }

        /** Null at the end of the stream. */
        static Packet read(DataInputStream in) throws IOException {
            int version = in.read();
            if (version < 0) {
                return null;
            }
            in.readUnsignedByte();
            int next = in.readUnsignedShort();
            in.readInt();
            int sender = in.readUnsignedShort();
            int receiver = in.readUnsignedShort();
            int magic = in.readUnsignedShort();
            if (magic != MAGIC) {
                throw new IOException("Unexpected magic: " + magic);
            }
            List<Rec> records = new ArrayList<>();
            while (next != 0) {
                int type = next;
                next = in.readUnsignedShort();
                long length = in.readInt() & 0xFFFFFFFFL;
                if (length < 6) {
                    throw new IOException("Unexpected record length: " + length);
                }
                records.add(new Rec(type, Tlv.readAll(in, length - 6)));
            }
            return new Packet(sender, receiver, records);
        }

        void write(DataOutputStream out) throws IOException {
            long total = 14;
            for (Rec r : records) {
                total += recordSize(r);
            }
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(records.isEmpty() ? 0 : records.get(0).type);
            out.writeInt((int) total);
            out.writeShort(sender);
            out.writeShort(receiver);
            out.writeShort(MAGIC);
            for (int i = 0; i < records.size(); i++) {
                Rec r = records.get(i);
                out.writeShort(i + 1 < records.size() ? records.get(i + 1).type : 0);
                out.writeInt((int) recordSize(r));
                for (Tlv t : r.tlvs) {
                    t.write(out);
                }
            }
            out.flush();
        }

        private static long recordSize(Rec r) {
            long n = 6;
            for (Tlv t : r.tlvs) {
                n += t.size();
            }
            return n;
        }
    }
}
