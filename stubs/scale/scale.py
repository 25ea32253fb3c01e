#!/usr/bin/env python3
# Stand-in for a serial weighing scale (a device; none is attached here).
# It opens its end of a socat pseudo-terminal pair and answers each "$" with a 12-byte reply:
# "ST", the weight right-aligned in 8 characters, CR LF.
# Usage: python3 scale.py <pty path> <weight>
import os
import sys

path, weight = sys.argv[1], float(sys.argv[2])
reply = ("ST%8.2f\r\n" % weight).encode("ascii")
fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
while True:
    data = os.read(fd, 64)
    if not data:
        break
    for b in data:
        if b == ord("$"):
            os.write(fd, reply)
