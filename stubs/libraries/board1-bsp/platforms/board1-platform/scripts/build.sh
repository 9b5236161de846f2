#!/bin/sh
echo "Building the board1 platform"
