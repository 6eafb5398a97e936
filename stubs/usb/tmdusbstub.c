/*
 * Stand-in for the TMD device on USB (the device cannot be had here).
 * Preloaded with LD_PRELOAD under ch.ntb.usb (Debian's libusb-java), it replaces the libusb-0.1
 * calls with one bus holding one device: 0x04d8/0x0001, one configuration, one interface and the
 * 64-byte interrupt endpoint 0x81. usb_interrupt_read returns the next line (without its newline)
 * of the file or FIFO named by TMD_USB_PACKETS, or -ETIMEDOUT when none comes within the timeout.
 * Build: gcc -shared -fPIC -o libtmdusbstub.so tmdusbstub.c   (needs libusb-dev for usb.h)
 */
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <usb.h>

struct usb_dev_handle { struct usb_device *device; };

static struct usb_endpoint_descriptor endpoint = {
    USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, 0x81, USB_ENDPOINT_TYPE_INTERRUPT, 64, 1, 0, 0, NULL, 0 };
static struct usb_interface_descriptor altsetting = {
    USB_DT_INTERFACE_SIZE, USB_DT_INTERFACE, 0, 0, 1, 0xff, 0, 0, 0, &endpoint, NULL, 0 };
static struct usb_interface interface = { &altsetting, 1 };
static struct usb_config_descriptor config = {
    USB_DT_CONFIG_SIZE, USB_DT_CONFIG, USB_DT_CONFIG_SIZE + USB_DT_INTERFACE_SIZE + USB_DT_ENDPOINT_SIZE,
    1, 1, 0, 0x80, 50, &interface, NULL, 0 };
static struct usb_bus bus;
static struct usb_device device;
static struct usb_dev_handle handle = { &device };
static int packets = -1;
static char pending[4096];
static size_t pendingLength;

void usb_init(void) {
    strcpy(bus.dirname, "001");
    bus.devices = &device;
    bus.location = 1;
    strcpy(device.filename, "001");
    device.bus = &bus;
    device.descriptor = (struct usb_device_descriptor) {
        USB_DT_DEVICE_SIZE, USB_DT_DEVICE, 0x0200, 0, 0, 0, 64, 0x04d8, 0x0001, 0x0100, 0, 0, 0, 1 };
    device.config = &config;
    device.devnum = 1;
}

int usb_find_busses(void) { return 1; }
int usb_find_devices(void) { return 1; }
struct usb_bus *usb_get_busses(void) { return &bus; }
usb_dev_handle *usb_open(struct usb_device *dev) { return dev == &device ? &handle : NULL; }
int usb_close(usb_dev_handle *dev) { return 0; }
int usb_set_configuration(usb_dev_handle *dev, int configuration) { return 0; }
int usb_claim_interface(usb_dev_handle *dev, int interface) { return 0; }
int usb_release_interface(usb_dev_handle *dev, int interface) { return 0; }
char *usb_strerror(void) { return "TMD USB stand-in: timeout"; }

/* Takes one line out of the pending bytes; returns its length, or -1 when no whole line is there. */
static int takeLine(char *bytes, int size) {
    char *end = memchr(pending, '\n', pendingLength);
    if (end == NULL) return -1;
    int length = end - pending;
    int copied = length < size ? length : size;
    memcpy(bytes, pending, copied);
    pendingLength -= length + 1;
    memmove(pending, end + 1, pendingLength);
    return copied;
}

int usb_interrupt_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout) {
    struct timespec step = { 0, 10 * 1000000 };
    for (int waited = 0; waited <= timeout; waited += 10) {
        if (packets < 0 && getenv("TMD_USB_PACKETS") != NULL)
            packets = open(getenv("TMD_USB_PACKETS"), O_RDONLY | O_NONBLOCK);
        if (packets >= 0 && pendingLength < sizeof(pending)) {
            ssize_t n = read(packets, pending + pendingLength, sizeof(pending) - pendingLength);
            if (n > 0) pendingLength += n;
        }
        int length = takeLine(bytes, size);
        if (length >= 0) return length;
        nanosleep(&step, NULL);
    }
    return -ETIMEDOUT;
}
