#!/usr/bin/env python3
"""Stand-in for the TMD device on a serial port (the device cannot be had here).

Opens a pseudo-terminal and prints its name. Each line read on standard input is written to the
port as one packet, encoded in CP1251 and ended with '\\n', e.g. \\S12.345A15002000. Each 'S' the
program writes to the port (ask to repeat) is answered with the last packet again.
"""
import os
import pty
import sys
import threading
import tty

master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
last = b""


def answer_repeats():
    while True:
        if b"S" in os.read(master, 1024) and last:
            os.write(master, last)


threading.Thread(target=answer_repeats, daemon=True).start()
for line in sys.stdin:
    last = line.rstrip("\r\n").encode("cp1251") + b"\n"
    os.write(master, last)
