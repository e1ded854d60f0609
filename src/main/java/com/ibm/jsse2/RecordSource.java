package com.ibm.jsse2;

// A source of inbound records.
interface RecordSource {
}
