#!/usr/bin/python3
"""Stand-in for the remote-access server, which is not rebuilt: it accepts the core's TCP connections on the port
it is given (server.py <port>), holds them open and prints a line for each; it ends on SIGTERM."""
import socket, sys, threading


def hold(conn, peer):
    with conn:
        while conn.recv(4096):
            pass
    print(f"getrennt: {peer[0]}:{peer[1]}", flush=True)


srv = socket.create_server(("127.0.0.1", int(sys.argv[1])))
print("bereit", flush=True)
while True:
    conn, peer = srv.accept()
    print(f"verbunden: {peer[0]}:{peer[1]}", flush=True)
    threading.Thread(target=hold, args=(conn, peer), daemon=True).start()
