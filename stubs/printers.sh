#!/bin/sh
# Stand-in for the label printers (a device that cannot be had here): Debian's CUPS with two
# cups-pdf queues, connote_pdf and serial_pdf. Every job printed on a queue lands as a PDF file
# under $HOME/PDF/<queue> of the user who printed it. Run as root: sh stubs/printers.sh
set -e
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd printer-driver-cups-pdf
fi
lpstat -r | grep -q 'is running' || cupsd
for i in 1 2 3 4 5 6 7 8 9 10; do
	lpstat -r | grep -q 'is running' && break
	sleep 1
done
for queue in connote_pdf serial_pdf; do
	printf 'Out ${HOME}/PDF/%s\nGrp lpadmin\n' "$queue" > /etc/cups/cups-pdf-$queue.conf
	lpadmin -p "$queue" -E -v "cups-pdf:/$queue" -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
lpstat -p
