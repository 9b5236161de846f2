#!/bin/sh
echo "Building the demo platform"
