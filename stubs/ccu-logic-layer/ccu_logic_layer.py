#!/usr/bin/env python3
# Stand-in for the CCU logic layer, the client that registers with the server's legacy BidCos-RPC interface.
"""Serves XML-RPC on 127.0.0.1:PORT as a registered BidCos-RPC client: keeps the device list the server gives it
through newDevices and deleteDevices, answers listDevices from it, and prints each call it gets (one line each).
With --server URL it registers itself there (init(its own URL, INTERFACE_ID)) once it listens.

Usage: ccu_logic_layer.py --port PORT [--server URL] [--interface-id ID]
"""
import argparse
import threading
import xmlrpc.client
from xmlrpc.server import SimpleXMLRPCServer

devices = {}


def log(*parts):
    print(*parts, flush=True)


def listDevices(interface_id):
    log("listDevices", interface_id, "->", len(devices), "descriptions")
    return list(devices.values())


def newDevices(interface_id, descriptions):
    for description in descriptions:
        devices[description["ADDRESS"]] = description
    log("newDevices", interface_id, " ".join(d["ADDRESS"] for d in descriptions))
    return ""


def deleteDevices(interface_id, addresses):
    for address in addresses:
        devices.pop(address, None)
    log("deleteDevices", interface_id, " ".join(addresses))
    return ""


def event(interface_id, address, key, value):
    log("event", interface_id, address, key, value)
    return ""


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--server")
    parser.add_argument("--interface-id", default="ccu-stand-in")
    args = parser.parse_args()
    server = SimpleXMLRPCServer(("127.0.0.1", args.port), logRequests=False, allow_none=True)
    for function in (listDevices, newDevices, deleteDevices, event):
        server.register_function(function)
    server.register_multicall_functions()
    log("ccu logic layer stand-in ready on port", server.server_address[1])
    if args.server:
        url = "http://127.0.0.1:%d" % server.server_address[1]
        threading.Timer(0.5, lambda: log("init", url, args.interface_id, "->",
                                         xmlrpc.client.ServerProxy(args.server).init(url, args.interface_id))).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
