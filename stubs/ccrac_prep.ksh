#!/bin/sh
# Stand-in for the storage preparation script of Oracle RAC support (see README.md): it prepares
# no disks, only logs its arguments to the log that cmrecovercl's failure message names.
echo "$*" >> /etc/cmconcl/ccrac/ccrac_prep.log
